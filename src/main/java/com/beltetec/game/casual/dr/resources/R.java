package com.beltetec.game.casual.dr.resources;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 2131492903;
        public static final int game_view_content_description = 2131492904;
    }
}
