/*
 * Process-wide entry point for face verify: one instance keeps the client, the options and a base
 * request body built once at initialize. It forwards order and argument requests to the two
 * provider objects. initialize must run before fvOrder, fvArgs or fvBody, because they read the
 * client and base body it sets.
 */
package cn.m4399.operate.fv.port.provider;

import android.content.Context;

import cn.m4399.operate.fv.port.api.FvClient;
import cn.m4399.operate.fv.port.api.FvOptions;
import cn.m4399.operate.fv.port.api.FvWorkOrder;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;
import java.util.Set;

public class FvProvider {
    private static final FvProvider INSTANCE = new FvProvider();
    private static final String SDK_NAME = "FV";

    private final FvArgsProvider fvArgsProvider = new FvArgsProvider();
    private final FvOrderProvider fvOrderProvider = new FvOrderProvider();
    private FvClient fvClient;
    private FvOptions fvOptions;
    private ChainedMap<String, String> fvBody;

    private FvProvider() {
    }

    public static FvProvider get() {
        return INSTANCE;
    }

    /**
     * Calling it again replaces the client, options and base body for all later requests; client
     * must not be null.
     */
    public void initialize(Context context, FvClient client, FvOptions options) {
        this.fvClient = client;
        this.fvOptions = options;
        this.fvBody = ServerApi.genBody(fvClient.id, fvClient.group, context.getPackageName());

        AlLog.v("Initialize Sample Face Verify: %s, %s", this.fvClient, this.fvOptions);
    }

    //
    // REGION - Public API
    //

    /**
     * The version of the face verify client.
     *
     * @return The sdk version.
     */
    public String getVersion() {
        // Matches the versionName and versionCode that ServerApi.genBody reports in the sdk field,
        // joined with a plus sign; changing one means changing the other for them to agree.
        return "1.0.1-SNAPSHOT+8";
    }

    public void fvOrder(String uid, int validity, AlListener<FvOrder> listener) {
        fvOrderProvider.provider(fvClient, uid, validity, listener);
    }

    public void fvArgs(FvWorkOrder order, AlListener<FvArgs> listener) {
        fvArgsProvider.provider(fvClient, order, listener);
    }

    //
    // REGION - GETTER
    //

    public final ChainedMap<String, String> fvBody() {
        // Copies the entries into a new map on each call, so callers can chain their own keys
        // without altering the stored base body.
        Set<Map.Entry<String, String>> fields = fvBody.entrySet();
        ChainedMap<String, String> clientFields = new ChainedMap<>();
        for (Map.Entry<String, String> field : fields) {
            clientFields.put(field.getKey(), field.getValue());
        }
        return clientFields;
    }

    /**
     * @return The client for face verify.
     */
    public FvClient client() {
        return fvClient;
    }

    /**
     * @return The options for face verify.
     */
    public FvOptions options() {
        // Creates default options lazily when initialize was not called or was given null, so
        // callers such as FvArgs.toBundle never receive null.
        if (fvOptions == null) {
            this.fvOptions = new FvOptions();
        }
        return this.fvOptions;
    }
}
