package com.dortarix.configreceiver;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public final static int perm_writeConfig = 2131624072;
        public final static int permdesc_writeConfig = 2131624073;
        public final static int permlab_writeConfig = 2131624074;
    }
}
