package jp.co.ixdadex.healthcare.communicationlibrary.sonic;

public final class R {

    // region Constructors

    private R() {
    }

    // endregion

    // region Inner classes

    public static final class string {

        // region Constants

        public static final int app_name = 2131951895;

        // endregion

        // region Constructors

        private string() {
        }

        // endregion

    }

    // endregion

}
