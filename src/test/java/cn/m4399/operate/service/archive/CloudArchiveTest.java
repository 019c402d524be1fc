/*
 * Exercises CloudArchive through listeners that fill an Answer, whose get() waits until a callback
 * has set its value. CloudArchive can be inited only once per process, so start() inits only when
 * isInited() is false and routes user changes into the static changes list. Each test then calls
 * Game.start() and takes the current archive. Later tests check failure codes, the reset on
 * logout, and one layer down the response parsing, the network parsing and the service's own
 * checks.
 */
package cn.m4399.operate.service.archive;

import cn.m4399.operate.Archive;
import cn.m4399.operate.CloudArchive;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.R;
import cn.m4399.operate.service.Game;
import cn.m4399.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudArchiveTest {
    /** The user changes told to the listener of the one init a process makes. */
    private static final List<CloudArchive[]> changes = new ArrayList<>();

    /** What one archive call answered: "ok", the archive(s), or "code:message". */
    private static class Answer implements CloudArchive.SaveListener {
        /**
         * Stays null until a callback runs; get() waits for it to become non-null.
         */
        Object value;

        @Override
        public void onSuccess() {
            value = "ok";
        }

        @Override
        public void onFailure(int errCode, String message) {
            // A failure is kept as "code:message", so one assertEquals checks both code and text.
            value = errCode + ":" + message;
        }

        Object get() {
            Game.await(() -> value != null);
            return value;
        }
    }

    /**
     * Adds the success form of get; failures still go through Answer's onFailure.
     */
    private static class GetAnswer extends Answer implements CloudArchive.GetListener {
        @Override
        public void onSuccess(Archive archive) {
            value = archive;
        }
    }

    private static class ListAnswer extends Answer implements CloudArchive.ListListener {
        @Override
        public void onSuccess(List<Archive> archives) {
            value = archives;
        }
    }

    /** Inits the cloud archive with the service's key, once, and logs the player in. */
    private static CloudArchive start() throws Exception {
        // The guard matters because a second init is refused with already_init, as
        // failuresReachTheListenerWithTheirCode shows.
        if (!CloudArchive.isInited()) {
            final Answer init = new Answer();
            CloudArchive.init(Service.publicKey(), new CloudArchive.InitListener() {
                @Override
                public void onSuccess() {
                    init.onSuccess();
                }

                @Override
                public void onFailure(int errCode, String message) {
                    init.onFailure(errCode, message);
                }

                @Override
                public void onUserChanged(CloudArchive oldArchive, CloudArchive newArchive) {
                    // After a logout newArchive is null, which logoutResetsTheArchive checks.
                    changes.add(new CloudArchive[]{oldArchive, newArchive});
                }
            });
            assertEquals("ok", init.get());
        }
        Game.start();
        return CloudArchive.getCloudArchive();
    }

    private static Answer save(CloudArchive archive, int index, String title, String data) {
        Answer answer = new Answer();
        archive.save(new Archive(index, title, 0, data), answer);
        return answer;
    }

    @Test
    public void savedArchiveIsListedAndGot() throws Exception {
        CloudArchive archive = start();
        assertTrue(CloudArchive.isInited());
        assertEquals("ok", save(archive, 3, "Chapter 3", "{\"hp\":30}").get());
        // A second save at index 3 replaces the first, so get later sees the "boss" title and hp
        // 12.
        assertEquals("ok", save(archive, 3, "Chapter 3 boss", "{\"hp\":12}").get());

        GetAnswer got = new GetAnswer();
        archive.get(3, got);
        Archive three = (Archive) got.get();
        assertEquals(3, three.index);
        assertEquals("Chapter 3 boss", three.title);
        assertEquals("{\"hp\":12}", three.data);
        // updateTime is filled in on the archive that comes back, above 0.
        assertTrue(three.updateTime > 0);

        ListAnswer listed = new ListAnswer();
        archive.list(listed);
        Archive item = null;
        for (Archive a : (List<Archive>) listed.get()) {
            // Keeps the last archive at index 3; item stays null if none is listed.
            item = a.index == 3 ? a : item;
        }
        assertEquals("Chapter 3 boss", item.title);
        // Listed archives carry a title but no data; only get returns data.
        assertNull(item.data);
    }

    @Test
    public void failuresReachTheListenerWithTheirCode() throws Exception {
        CloudArchive archive = start();
        // The server's own failure: code 3 with its message.
        GetAnswer missing = new GetAnswer();
        // Index 919 was never saved, so the failure is the server's: code 3 with its own message.
        archive.get(919, missing);
        assertEquals("3:no archive at index 919", missing.get());
        // The SDK's checks: code 5 with its message.
        assertEquals("5:" + Res.getString(R.string.m4399_cloud_archive_archive_title_cannot_be_empty),
                save(archive, 1, "", "x").get());
        assertEquals("5:" + Res.getString(R.string.m4399_cloud_archive_archive_data_cannot_be_empty),
                save(archive, 1, "t", null).get());
        // A second init fails through onFailure with code 5, whatever listener is given.
        Answer again = new Answer();
        CloudArchive.init(Service.publicKey(), new CloudArchive.InitListener() {
            @Override
            public void onSuccess() {
                again.onSuccess();
            }

            @Override
            public void onFailure(int errCode, String message) {
                again.onFailure(errCode, message);
            }

            @Override
            public void onUserChanged(CloudArchive oldArchive, CloudArchive newArchive) {
            }
        });
        assertEquals("5:" + Res.getString(R.string.m4399_cloud_archive_already_init), again.get());
    }

    @Test
    public void logoutResetsTheArchive() throws Exception {
        CloudArchive before = start();
        assertEquals("ok", save(before, 8, "Before logout", "{\"gold\":8}").get());
        // The count is taken before logout, so the wait below looks only for a new change.
        int told = changes.size();

        OperateCenter.getInstance().logout();
        Game.await(() -> changes.size() > told);
        // The change logout reports has a null new archive.
        assertNull(changes.get(changes.size() - 1)[1]);
        assertFalse(OperateCenter.getInstance().isLogin());
        ListAnswer refused = new ListAnswer();
        // The archive got after logout refuses list with not_logged_in and code 5.
        CloudArchive.getCloudArchive().list(refused);
        assertEquals("5:" + Res.getString(R.string.m4399_cloud_archive_not_logged_in), refused.get());
        // The archive got before keeps the user it was made for.
        GetAnswer kept = new GetAnswer();
        // The archive got earlier still answers for the old user, with the title saved before
        // logout.
        before.get(8, kept);
        assertEquals("Before logout", ((Archive) kept.get()).title);
    }

    @Test
    public void responsesParseByTheirRules() throws Exception {
        CloudArchiveResponse response = new CloudArchiveResponse();
        // isSuccess goes by the body's code, not the HTTP status: 500 with code 100 succeeds, a
        // string "100" counts too, and code 200 fails.
        assertTrue(response.isSuccess(500, new JSONObject("{\"code\":100}")));
        assertTrue(response.isSuccess(200, new JSONObject("{\"code\":\"100\"}")));
        assertFalse(response.isSuccess(200, new JSONObject("{\"code\":200}")));
        // parse with no data or sign fields leaves both as empty strings, not null.
        response.parse(new JSONObject("{\"code\":100}"));
        assertEquals("", response.data);
        assertEquals("", response.sign);

        CloudArchiveNetwork network = new CloudArchiveNetwork(Service.publicKey());
        List<Archive> list = network.parseListResponseData(new JSONObject(
                "{\"list\":[{\"index\":2,\"title\":\"B\",\"updateTime\":7,\"data\":\"ignored\"}]}"));
        assertEquals(2, list.get(0).index);
        assertEquals(7, list.get(0).updateTime);
        assertNull(list.get(0).data);
        assertTrue(network.parseListResponseData(new JSONObject("{\"list\":[]}")).isEmpty());
        // One list entry missing title and updateTime makes the whole parse throw JSONException.
        assertThrows(JSONException.class, () -> network.parseListResponseData(
                new JSONObject("{\"list\":[{\"index\":1,\"title\":\"A\",\"updateTime\":1},{\"index\":2}]}")));
        // parseGetResponseData needs data, and throws without it.
        assertThrows(JSONException.class, () -> network.parseGetResponseData(
                new JSONObject("{\"index\":1,\"title\":\"A\",\"updateTime\":1}")));
        assertEquals("x", network.parseGetResponseData(
                new JSONObject("{\"index\":1,\"title\":\"A\",\"updateTime\":1,\"data\":\"x\"}")).data);
    }

    @Test
    public void serviceChecksInitAndKeyFirst() throws Exception {
        start();
        // A new CloudArchiveService has its own init state: it is not inited though CloudArchive
        // is.
        CloudArchiveService service = new CloudArchiveService();
        CloudArchiveUserInfo user = new CloudArchiveUserInfo("1001", "state", "0");
        // list on an uninited service throws IllegalStateException with not_inited.
        IllegalStateException notInited = assertThrows(IllegalStateException.class, () -> service.list(user));
        assertEquals(Res.getString(R.string.m4399_cloud_archive_not_inited), notInited.getMessage());
        // An empty key throws IllegalArgumentException and leaves the service uninited.
        IllegalArgumentException noKey = assertThrows(IllegalArgumentException.class, () -> service.init(""));
        assertEquals(Res.getString(R.string.m4399_cloud_archive_public_key_cannot_be_empty), noKey.getMessage());
        assertFalse(service.isInited());
    }
}
