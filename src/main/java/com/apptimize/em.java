package com.apptimize;

public interface em {
    void a();
}
