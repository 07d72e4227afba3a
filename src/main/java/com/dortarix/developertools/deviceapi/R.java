package com.dortarix.developertools.deviceapi;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131623966;
        public static final int apply_update_dialog_loading = 2131623967;
        public static final int dialog_update_error_message_copy = 2131623990;
        public static final int dialog_update_error_message_recovery = 2131623991;
        private string() {
        }
    }
}
