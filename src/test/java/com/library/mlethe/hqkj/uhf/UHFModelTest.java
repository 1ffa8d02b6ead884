/*
 * Tests UHFModel's bridge methods, which answer through a callback with a JSON object that carries
 * a status code. The model runs against simulated scan engine, UHF module, ID card reader and
 * ComPro USB reader. Replies queues every answer so a test can read them in order, waiting up to
 * five seconds for any produced on another thread. setUp gives the model an SDK instance built
 * around a Robolectric activity and empties the simulated UHF field. tearDown disconnects the UHF
 * client, closes the scan engine and stops scanning, so no singleton carries state into the next
 * test.
 */
package com.library.mlethe.hqkj.uhf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.dawn.decoderapijni.SoftEngine;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rfid.uhf.UhfModule;
import sim.Card;
import sim.ComProReader;
import sim.ShadowUsbConnection;

@RunWith(RobolectricTestRunner.class)
public class UHFModelTest {

    /** a JS callback that queues every reply */
    static class Replies implements UniJSCallback {
        /**
         * Both invoke paths feed this one queue, so order follows arrival whichever path the model
         * used. A payload that is not a JSON object fails the cast.
         */
        final LinkedBlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();

        public void invoke(Object data) {
            queue.add((JSONObject) data);
        }

        public void invokeAndKeepAlive(Object data) {
            queue.add((JSONObject) data);
        }

        /**
         * Waits at most five seconds and fails with "no reply" rather than blocking forever.
         */
        JSONObject next() throws InterruptedException {
            JSONObject o = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no reply", o);
            return o;
        }

        /**
         * Takes one reply off the queue and returns its integer status.
         */
        int status() throws InterruptedException {
            return next().getIntValue("status");
        }
    }

    UHFModel model;

    @Before
    public void setUp() {
        model = new UHFModel();
        model.mUniSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).create().get());
        // Clears the simulated field so each test decides, with putTag, exactly which tags are
        // present.
        UhfModule.clearField();
    }

    @After
    public void tearDown() {
        // The client and the engine are singletons and survive between test instances, so they are
        // reset after every test.
        UHFClient.getInstance().disConnect();
        SoftEngine.getInstance().Close();
        UHFClient.getInstance().stopScan(null);
    }

    /**
     * Reads alternating key/value arguments. The keys must be Strings, and an odd count throws an
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    static JSONObject opts(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2)
            o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    @Test
    public void cm60ScanHead() throws Exception {
        Replies r = new Replies();
        model.setScanCm60Parameter(r, "app", "api", "1");
        // Before initScanCm60, setting parameters answers 201; after it, the same call answers
        // 200.
        assertEquals(201, r.status());
        model.initScanCm60(r);
        assertEquals(200, r.status());
        model.setScanCm60Parameter(r, "app", "api", "1");
        assertEquals(200, r.status());
        Replies scan = new Replies();
        model.startScanCm60(scan, true, false);
        // The start call answers 200 on the scan callback. A code presented later arrives on that
        // same callback with status 203 and the text in msg.
        assertEquals(200, scan.status());
        assertTrue(SoftEngine.getInstance().present("6901234567892"));
        JSONObject code = scan.next();
        assertEquals(203, code.getIntValue("status"));
        assertEquals("6901234567892", code.getString("msg"));
        model.stopCm60(r);
        assertEquals(200, r.status());
        // After stopCm60, present returns false, so nothing is delivered.
        assertFalse(SoftEngine.getInstance().present("x"));
        model.closeCm60(r);
        assertEquals(200, r.status());
    }

    @Test
    public void uhfReader() throws Exception {
        // The tag is placed before init so every inventory finds this EPC, with RSSI -52.
        UhfModule.putTag("E28011700000020A1B2C3D4E", -52);
        Replies r = new Replies();
        model.uhfInit(r);
        assertEquals(200, r.status());
        model.uhfInit(r);
        // A second init while already open answers 203.
        assertEquals(203, r.status());
        model.isRunning(r);
        assertEquals(false, r.next().getBoolean("status"));

        Replies single = new Replies();
        model.startReader(opts("isSingle", true, "power", 30), single);
        assertEquals(0, single.status());
        JSONObject tag = single.next();
        assertEquals(200, tag.getIntValue("status"));
        assertEquals("E28011700000020A1B2C3D4E", tag.getString("epc"));
        assertEquals(-52, tag.getIntValue("rssi"));
        // A single read answers 0 on start, then one 200 with the tag, then 202 when it ends.
        assertEquals(202, single.status());

        Replies loop = new Replies();
        model.startReader(opts("isSingle", false, "power", 20), loop);
        assertEquals(0, loop.status());
        assertEquals(200, loop.status());
        model.isRunning(r);
        assertEquals(true, r.next().getBoolean("status"));
        Replies busy = new Replies();
        model.startReader(opts("isSingle", false, "power", 20), busy);
        // A second start while the loop is running answers 203 on its own callback.
        assertEquals(203, busy.status());
        model.stopReader(r);
        assertEquals(200, r.status());
        JSONObject last;
        // The loop may have sent any number of 200 tag replies before stopping, so these are
        // drained until its closing 202.
        while ((last = loop.next()).getIntValue("status") == 200)
            ;
        assertEquals(202, last.getIntValue("status"));

        Replies toggle = new Replies();
        model.switchReader(opts("isSingle", false, "power", 20), toggle);
        assertEquals(0, toggle.status());
        Replies off = new Replies();
        model.switchReader(opts("isSingle", false, "power", 20), off);
        // switchReader toggles the loop. The first call starts it (0), and the second stops it,
        // answering 100 on the second callback while the first callback ends with 202.
        assertEquals(100, off.status());
        while ((last = toggle.next()).getIntValue("status") == 200)
            ;
        assertEquals(202, last.getIntValue("status"));

        Replies low = new Replies();
        model.startReader(opts("isSingle", true, "power", 40), low);
        JSONObject fail = low.next();
        assertEquals(201, fail.getIntValue("status"));
        // Power 40 is refused with status 201 and code -2, while 20 and 30 were accepted above.
        assertEquals(-2, fail.getIntValue("code"));

        model.disConnect(r);
        assertEquals(200, r.status());
        // Disconnecting clears the client's init flag back to 0.
        assertEquals(0, UHFClient.getInstance().getInitFlag());
    }

    @Test
    public void barcodeScan() throws Exception {
        Replies r = new Replies();
        model.stopScan(r);
        // Stopping before any scan was started answers 201.
        assertEquals(201, r.status());
        Replies scan = new Replies();
        model.startScan(scan);
        // Starting first answers 300; each code presented later arrives with 200 and its text in
        // data.
        assertEquals(300, scan.status());
        SoftEngine.getInstance().present("HELLO-123");
        JSONObject got = scan.next();
        assertEquals(200, got.getIntValue("status"));
        assertEquals("HELLO-123", got.getString("data"));
        model.isOpenScan(r);
        assertEquals(200, r.status());
        model.stopScan(r);
        assertEquals(200, r.status());
        model.isOpenScan(r);
        // isOpenScan answers 200 while scanning and 201 after stopScan.
        assertEquals(201, r.status());
    }

    @Test
    public void idCard() throws Exception {
        Replies r = new Replies();
        model.initIdReader(r);
        assertEquals(200, r.status());
        IDCardInfo card = new IDCardInfo();
        card.name = "张三";
        card.id = "110101199003071234";
        card.birth = "1990-03-07";
        IDCardReader.placeCard(card);
        model.startReadSingle(r);
        JSONObject got = r.next();
        assertEquals(200, got.getIntValue("status"));
        assertEquals("张三", got.getString("name"));
        assertEquals("110101199003071234", got.getString("idNumber"));
        // The birth string 1990-03-07 is split into year "1990", month "03" and day "07", each a
        // string.
        assertEquals("1990", got.getString("year"));
        assertEquals("03", got.getString("month"));
        assertEquals("07", got.getString("day"));
        IDCardReader.placeCard(null);
        Replies none = new Replies();
        model.startReadSingle(none);
        // With no card placed, the read answers 201 exactly once; the empty queue proves no second
        // reply followed.
        assertEquals(201, none.status());
        assertTrue("one reply", none.queue.isEmpty());
        model.stopRead(r);
        assertEquals(200, r.status());
        model.freeIdReader(r);
        assertEquals(200, r.status());
    }

    @Test
    public void digests() throws Exception {
        Replies r = new Replies();
        model.md5Encode(opts("content", "abc"), r);
        // The MD5 of "abc", written in lowercase hex by default.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", r.next().getString("data"));
        model.md5Encode(opts("content", "abc", "uppercase", true), r);
        // The uppercase flag changes only the case of the hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", r.next().getString("data"));
        model.md5Encode(opts("content", "中", "encoding", "GBK"), r);
        // The encoding option sets the charset used to turn content into bytes before hashing.
        assertEquals("5301da37e5ffca1823a5cef67488d4bf", r.next().getString("data"));
        model.md5Encode(opts("content", "abc", "encoding", "NO-SUCH"), r);
        // An unknown charset name answers status 201 instead of a digest.
        assertEquals(201, r.status());
        model.encode(opts("content", "abc"), r);
        // encode returns the SHA-256 of "abc" in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", r.next().getString("data"));
    }

    @Test
    public void icCardScanOnTheComProReader() throws Exception {
        Replies r = new Replies();
        model.icStartScan(r);
        // Starting an IC scan before initIcScan answers 204.
        assertEquals(204, r.status());
        Card card = new Card();
        // The card starts out of the field, so the first poll finds nothing and the scan stays
        // waiting.
        card.inField = false;
        ShadowUsbConnection.attach(model.mUniSDKInstance.getContext(), new ComProReader(card));
        model.initIcScan(r);
        assertEquals(200, r.status());
        Replies scan = new Replies();
        model.icStartScan(scan);
        // The start answers 300. Once the card enters the field, its UID arrives as hex "11223344"
        // with status 200.
        assertEquals(300, scan.status());
        card.inField = true;
        JSONObject got = scan.next();
        assertEquals(200, got.getIntValue("status"));
        assertEquals("11223344", got.getString("data"));
        model.icStartScan(r);
        // A second start while scanning answers 203 on its own callback.
        assertEquals(203, r.status());
        ShadowUsbConnection.detach();
        // Removing the USB reader makes the running scan report 205 on its callback.
        assertEquals(205, scan.status());
        model.icStopScan(r);
        assertEquals(200, r.status());
    }

    @Test
    public void switchReaderWithoutPowerIsADataError() throws Exception {
        Replies r = new Replies();
        model.switchReader(opts("isSingle", true), r);
        // Leaving out power makes switchReader answer 203 at once.
        assertEquals(203, r.status());
    }
}
