package app.model;

/**
 * Role of a client (device/person) in a family share, kept as an int code on Measurement and in the
 * sync payloads ("role").
 */
public enum MemberRole {
    ADMIN(0),
    USER(1),
    SUPPORTER(2);

    private final int value;

    MemberRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes are read as USER.
     */
    public static MemberRole fromValue(int value) {
        for (MemberRole role : values()) {
            if (role.value == value) {
                return role;
            }
        }
        return USER;
    }
}
