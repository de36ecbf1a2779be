package com.apptimize;

import android.app.Activity;
import android.os.Build;

class el implements Runnable {
    final r4 this$0;

    el(r4 outer) {
        this.this$0 = outer;
    }

    @Override
    public void run() {
        int mode = Apptimize.e;
        boolean enabled = hi.e || q4.g(this.this$0.val$configurableProperties);
        synchronized (Apptimize.f) {
            check: {
                if (Apptimize.b()) {
                    bt.b(Apptimize.u, a[2]);
                    if (mode == 0) {
                        break check;
                    }
                }
                if (!Apptimize.k.a(a[1]) || !rh.a(this.this$0.val$context, Apptimize.j, enabled)) {
                    bt.b(Apptimize.u, a[0]);
                }
            }
            Apptimize.k.a(Apptimize.j);
            rh.a(Apptimize.j, this.this$0.val$context, Apptimize.k.a(this.this$0.val$context));
            if (!rh.f()) {
                Apptimize.j.f().a(nm.k);
            }
            Apptimize.k.b();
            if (Build.VERSION.SDK_INT < 14) {
                Apptimize.t = new tk(this.this$0.val$context.getClassLoader());
                if (this.this$0.val$context instanceof Activity) {
                    Apptimize.t.a((Activity) this.this$0.val$context);
                    if (mode != 0) {
                        Apptimize.t = ra.a(this.this$0.val$context);
                    }
                }
            } else {
                Apptimize.t = ra.a(this.this$0.val$context);
            }
            if (Apptimize.t != null) {
                Apptimize.b = new ef(Apptimize.t, Apptimize.j, Apptimize.k);
                Apptimize.s = new rw(Apptimize.t, Apptimize.j, Apptimize.k);
            }
        }
        if (bt.a != 0) {
            Apptimize.e = mode + 1;
        }
    }

    private static final String[] a;

    static {
        String encoded = "";
        int next = -1;
        String[] strings = new String[3];
        String[] target = strings;
        int index = 0;
        decoding:
        while (true) {
            int current = next;
            // XOR every character with a repeating five-value key
            char[] chars = encoded.toCharArray();
            int position = 0;
            do {
                int key;
                switch (position % 5) {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 123;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 32;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[position] = (char) (chars[position] ^ key);
                position++;
            } while (position < chars.length);
            String decoded = new String(chars).intern();
            switch (current) {
                case 0:
                    target[index] = decoded;
                    encoded = "";
                    target = strings;
                    index = 2;
                    next = 1;
                    continue;
                case 1:
                    target[index] = decoded;
                    a = strings;
                    break decoding;
                default:
                    target[index] = decoded;
                    encoded = "";
                    target = strings;
                    next = 0;
                    index = 1;
                    continue;
            }
        }
    }
}
