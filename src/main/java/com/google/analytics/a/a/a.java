package com.google.analytics.a.a;

import com.google.tagmanager.a.s;

/*
 * Three levels, each carrying a numeric value.
 */
public enum a implements s {

    NO_CACHE(1),
    PRIVATE(2),
    PUBLIC(3);

    // Neither the array nor the helper instance created here is kept.
    static {
        a[] values = { NO_CACHE, PRIVATE, PUBLIC };
        new a$a();
    }

    private a(int i) {
        d = i;
    }

    @Override // com.google.tagmanager.a.s
    public final int a() {
        return d;
    }

    private final int d;
}
