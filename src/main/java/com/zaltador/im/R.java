package com.zaltador.im;

public final class R {
    private R() {}
}
