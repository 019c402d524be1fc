package cn.m4399.operate.account;

import cn.m4399.operate.aga.anti.entity.AntiEntity;
import cn.m4399.operate.support.AlResult;

/**
 * 真人核验的信息处理
 */
public class AgaHandle {

    /**
     * 判定结果是否是命中AGA的结果
     *
     * @param result AGA返回结果
     * @return true：命中；false：未命中
     */
    public static boolean agaInterceptLogin(AlResult<AntiEntity> result) {
        // 203 is the only code treated as a hit here.
        return result.code() == 203;
    }

    /**
     * isPass：命中Aga处理
     * true：未命中
     * false：命中
     *
     * @param result AGA返回结果
     * @return true：未命中；false：命中
     */
    public static boolean agaPass(AlResult<AntiEntity> result) {
        // Narrower than agaUnInterceptLogin: 201 and 202 do not count as a pass here.
        int code = result.code();
        return code == 100 || code == 200;
    }

    /**
     * 是否接口异常
     *
     * @param result AGA返回结果
     * @return true：接口异常；false：接口通过
     */
    public static boolean agaRequestException(AlResult<AntiEntity> result) {
        int code = result.code();
        // A failed result counts as an exception whatever its code; a successful one only with
        // 401, 402 or 403.
        return !result.success() || code == 401 || code == 402 || code == 403;
    }

    /**
     * 判断AGA结果是否未命中
     * code：100、200、201、202 视为未命中
     *
     * @param result AGA返回结果
     * @return true：未命中；false：命中
     */
    public static boolean agaUnInterceptLogin(AlResult<AntiEntity> result) {
        int code = result.code();
        return code == 100 ||
                code == 200
                || code == 201
                || code == 202;
    }

    public static boolean faceVerifyIntercept(AlResult<AntiEntity> result) {
        // data() must not be null. A present face-verify status means the login is intercepted.
        return result.data().fVStatusEntity != null;
    }

    public static void postAga() {
        Login.singleton().postAga();
    }
}
