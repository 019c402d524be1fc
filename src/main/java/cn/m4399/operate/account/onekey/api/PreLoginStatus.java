/*
 * Immutable result of a pre-login check: status code, operator type, service type, masked phone
 * number and a new-number flag. The four constructors differ in whether the operator arrives as an
 * int or as a string code mapped by toOperatorCode. The shorter constructor forms fix newPhoneNo
 * at false. Operator and service types use two parallel constant sets numbered 0 to 3.
 */
package cn.m4399.operate.account.onekey.api;

public class PreLoginStatus {
    private final long code;

    private final int operatorType;

    /**
     * Service type
     *
     * @see #ST_UNKNOWN
     * @see #ST_CHINA_MOBILE
     * @see #ST_CHINA_UNICOM
     * @see #ST_TIAN_YI
     */
    private final int serviceType;
    private final String desensitisedPhone;
    private final boolean newPhoneNo;

    public PreLoginStatus(long code, int operatorType, int serviceType,
                          String desensitisedPhone) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, int operatorType, int serviceType,
                          String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    public PreLoginStatus(long code, String operatorType, int serviceType,
                          String desensitisedPhone) {
        this.code = code;
        this.operatorType = toOperatorCode(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = false;
    }

    public PreLoginStatus(long code, String operatorType, int serviceType,
                          String desensitisedPhone, boolean newPhoneNo) {
        this.code = code;
        this.operatorType = toOperatorCode(operatorType);
        this.serviceType = serviceType;
        this.desensitisedPhone = desensitisedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    /**
     * "CM" gives Mobile (0), "CU" gives Unicom (1) and "CT" gives Telecom (2). Anything else, such
     * as null or lowercase "cm", gives Other (3). Calling equals on the literal keeps null from
     * throwing.
     */
    private static int toOperatorCode(String operatorType) {
        if ("CM".equals(operatorType)) {
            return Mobile;
        } else if ("CU".equals(operatorType)) {
            return Unicom;
        } else if ("CT".equals(operatorType)) {
            return Telecom;
        }
        return Other;
    }

    public long code() {
        return code;
    }

    public String desensitisedPhone() {
        return desensitisedPhone;
    }

    public boolean newPhoneNo() {
        return newPhoneNo;
    }

    /**
     * The operator types of pre login, please use {@link #Other}, {@link #Unicom} or {@link
     * #Telecom} to compare.
     *
     * @return operator
     */
    public int operatorType() {
        // With the string constructors this is one of the four constants. With the int
        // constructors it is whatever int was passed, unchecked.
        return operatorType;
    }

    // operator type
    public static final int Mobile = 0;
    public static final int Unicom = 1;
    public static final int Telecom = 2;
    public static final int Other = 3;

    // service (operator) type
    public static final int ST_CHINA_MOBILE = 0;
    public static final int ST_CHINA_UNICOM = 1;
    public static final int ST_TIAN_YI = 2;
    public static final int ST_UNKNOWN = 3;

    public int serviceType() {
        return serviceType;
    }

    @Override
    public String toString() {
        // The output includes the masked phone in single quotes.
        return "PreLoginStatus{"
                + "code=" + code
                + ", operatorType=" + operatorType
                + ", serviceType=" + serviceType
                + ", desensitisedPhone='" + desensitisedPhone + '\''
                + ", newPhoneNo=" + newPhoneNo
                + '}';
    }
}
