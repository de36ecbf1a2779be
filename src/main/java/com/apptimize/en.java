package com.apptimize;

import java.util.Set;

interface en {
    void a(String name);

    void a(String name, Set<String> values);
}
