/*
 * Checks how AppEventModel looks up an event's configuration. Each test sets the ConfigURLs
 * metadata to a '|'-separated host list and writes the event's AddTime.txt and Data.json under a
 * host path. It then asks for the event through request(), which blocks until the callback
 * reports. Together the tests show four things: the configuration is downloaded again only when
 * AddTime changes, a host that fails or serves non-JSON gives way to the next one, events
 * requested together keep their callers apart, and an empty host list ends with code 1.
 */
package com.meltafen.model;

import static org.junit.Assert.assertEquals;

import com.meltafen.SdkTestBase;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class AppEventModelTest extends SdkTestBase {
    /**
     * -100 means that no answer has come yet. request() resets it before every call and waits
     * until the callback overwrites it.
     */
    private final AtomicInteger code = new AtomicInteger(-100);
    private final AtomicReference<Object> result = new AtomicReference<>();

    private Object request(String eventId) throws Exception {
        code.set(-100);
        // The callback stores the result before the code, so once await sees the new code, result
        // already holds this call's data.
        AppEventModel.init().init(eventId, (resultCode, resultData) -> {
            result.set(resultData);
            code.set(resultCode);
        });
        await(() -> code.get() != -100);
        return result.get();
    }

    @Test
    public void downloadsOnceAndAnswersFromTheCacheUntilTheVersionChanges() throws Exception {
        meta("ConfigURLs", serverURL);
        write("Event/7/AddTime.txt", "100\n");
        write("Event/7/Data.json", "{\"v\":1}");
        assertEquals(1, ((JSONObject) request("7")).getInt("v"));
        assertEquals(0, code.get());

        // Only Data.json changes, so the version stays at 100 and the cached v=1 must still
        // answer.
        write("Event/7/Data.json", "{\"v\":2}");
        assertEquals("same version: no download", 1, ((JSONObject) request("7")).getInt("v"));

        // Raising the version from 100 to 101 triggers a new download of v=2. That copy then stays
        // cached through the later rewrite to v=3.
        write("Event/7/AddTime.txt", "101");
        assertEquals(2, ((JSONObject) request("7")).getInt("v"));
        write("Event/7/Data.json", "{\"v\":3}");
        assertEquals("the newest stored configuration answers", 2, ((JSONObject) request("7")).getInt("v"));
    }

    @Test
    public void aFailingHostPassesToTheNext() throws Exception {
        // Nothing is written under the first host, serverURL + "/down", so its request fails and
        // the same files are fetched from the plain serverURL.
        meta("ConfigURLs", serverURL + "/down|" + serverURL);
        write("Event/8/AddTime.txt", "1");
        write("Event/8/Data.json", "{\"host\":\"second\"}");
        assertEquals("second", ((JSONObject) request("8")).getString("host"));
    }

    @Test
    public void aBodyThatIsNotJsonIsNotCachedAndPassesToTheNextHost() throws Exception {
        // Files under the "bad" prefix make the first host answer with a valid version but a body
        // that is not JSON.
        meta("ConfigURLs", serverURL + "/bad|" + serverURL);
        write("bad/Event/10/AddTime.txt", "1");
        write("bad/Event/10/Data.json", "not json");
        write("Event/10/AddTime.txt", "1");
        write("Event/10/Data.json", "{\"host\":\"second\"}");
        assertEquals("second", ((JSONObject) request("10")).getString("host"));
    }

    @Test
    public void aSecondEventWhileTheFirstRunsLeavesTheFirstCallerItsOwnConfiguration() throws Exception {
        meta("ConfigURLs", serverURL);
        write("Event/11/AddTime.txt", "1");
        write("Event/11/Data.json", "{\"event\":11}");
        write("Event/12/AddTime.txt", "1");
        write("Event/12/Data.json", "{\"event\":12}");
        // Both calls are made back to back without waiting, so event 12 starts while 11 is still
        // in flight. Only 11's callback records anything, and it must still receive event 11's
        // data.
        code.set(-100);
        AppEventModel.init().init("11", (resultCode, resultData) -> {
            result.set(resultData);
            code.set(resultCode);
        });
        AppEventModel.init().init("12", (resultCode, resultData) -> {});
        await(() -> code.get() != -100);
        assertEquals(11, ((JSONObject) result.get()).getInt("event"));
    }

    @Test
    public void onlySeparatorsOrNothingGiveCodeOne() throws Exception {
        // "||" splits into nothing but empty entries, and "" holds no host at all. Both must end
        // with code 1 instead of leaving request() waiting.
        meta("ConfigURLs", "||");
        request("9");
        assertEquals(1, code.get());
        meta("ConfigURLs", "");
        request("9");
        assertEquals(1, code.get());
    }
}
