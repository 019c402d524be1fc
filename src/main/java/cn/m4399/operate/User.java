package cn.m4399.operate;

import util.OperateUtils;

import java.io.Serializable;

/**
 * An immutable object that holds the basis user information.
 */
@SuppressWarnings("WeakerAccess")
public final class User implements Serializable {

    private final String uid;
    private final String name;
    private final String nick;
    private final String state;
    private final String phone;
    private final boolean idCheckedReal;
    private final int idCardState;
    private final boolean idCardEditable;

    /**
     * Empty strings rather than nulls, so this instance's string getters never return null;
     * idCardState is 0.
     */
    public User() {

        this.uid = "";
        this.name = "";
        this.nick = "";
        this.state = "";
        this.phone = "";
        this.idCheckedReal = false;
        this.idCardState = 0;
        this.idCardEditable = false;
    }

    /**
     * Values are stored as given, so nulls pass through. canModify becomes idCardEditable.
     */
    public User(String uid, String name, String nick, String state, String phone, boolean
            idCheckedReal, int idCardState, boolean canModify) {

        this.uid = uid;
        this.name = name;
        this.nick = nick;
        this.state = state;
        this.phone = phone;
        this.idCheckedReal = idCheckedReal;
        this.idCardState = idCardState;
        this.idCardEditable = canModify;
    }

    public int getIdCardState() {
        return idCardState;
    }

    /**
     * Get the user name of 4399 platform.
     *
     * @return The user name.
     */
    public String getName() {
        return name;
    }

    /**
     * The user nick name.
     *
     * @return The user nick.
     */
    public String getNick() {
        return nick;
    }

    /**
     * Get the user's phone number that was bind to one.
     *
     * @return The phone that was bind to.
     */
    public String getPhone() {
        return phone;
    }

    /**
     * The user's state info.
     *
     * @return The currently login state of user.
     */
    public String getState() {
        return state;
    }

    /**
     * Get the user ID of 4399 platform.
     *
     * @return User ID
     */
    public String getUid() {
        return uid;
    }

    public boolean isIdCardEditable() {
        return idCardEditable;
    }

    /**
     * Query whether the user as a real name certification.
     *
     * @return true if it is authenticated, otherwise false.
     */
    public boolean isIdCheckedReal() {
        return idCheckedReal;
    }

    @Override
    public String toString() {
        // Only uid, name, nick and state are included; phone and the id-card fields are left out.
        return OperateUtils.appendTail(new StringBuilder("User: [").append(getUid()).append(",")
                .append(name).append(", ").append(nick).append(", "), state, "]");
    }
}
