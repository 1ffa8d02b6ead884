/*
 * Drives the library's JS-facing model from a script file inside Robolectric, with simulated
 * devices standing in for the hardware. One UHFModel gets an instance built on a real Activity. A
 * simulated comPro reader holding an IC card is attached to USB on that context. Each script line
 * either changes what a device will see next (a tag, a barcode, an ID card or an IC card) or is
 * sent to a UniJSMethod through call. call builds the arguments by reflection, and the callbacks
 * print every reply.
 */
import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.dawn.decoderapijni.SoftEngine;
import com.library.mlethe.hqkj.uhf.UHFModel;
import com.zkteco.android.biometric.module.idcard.IDCardReader;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rfid.uhf.UhfModule;
import sim.Card;
import sim.ComProReader;
import sim.ShadowUsbConnection;

/**
 * Plays the uni-app host: builds an Activity, creates UHFModel, sets mUniSDKInstance and runs the
 * lines of the file named by -Dcalls: "method {json options}" calls a JS method, "@tag EPC RSSI",
 * "@barcode TEXT", "@idcard k=v;..." and "@iccard UID" put things in front of the devices (the IC
 * card on the simulated comPro reader plugged into USB). Every reply is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {

    @Test
    public void run() throws Exception {
        UHFModel model = new UHFModel();
        model.mUniSDKInstance = new UniModule.UniSDKInstance(Robolectric.buildActivity(Activity.class).create().get());
        Card icCard = new Card();
        // The card starts out of the field, so the IC reader finds nothing until an "@iccard" line
        // places it.
        icCard.inField = false;
        ShadowUsbConnection.attach(model.mUniSDKInstance.getContext(), new ComProReader(icCard));
        // The script path comes from the "calls" system property, and a missing property makes
        // Paths.get fail before any line runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            // This splits only at the first run of whitespace, so the JSON options after the
            // method name keep their inner spaces.
            String[] w = line.split("\\s+", 2);
            String rest = w.length > 1 ? w[1] : "";
            if (w[0].equals("@tag")) {
                String[] t = rest.split("\\s+");
                // An "@tag" line needs both EPC and RSSI, and a missing RSSI throws
                // ArrayIndexOutOfBoundsException.
                UhfModule.putTag(t[0], Integer.parseInt(t[1]));
            } else if (w[0].equals("@barcode")) {
                SoftEngine.getInstance().present(rest);
            } else if (w[0].equals("@iccard")) {
                // Each pair of hex digits becomes one byte, so "04A1B2C3" gives 4 bytes; an odd
                // trailing digit is dropped because length / 2 rounds down.
                byte[] uid = new byte[rest.length() / 2];
                for (int i = 0; i < uid.length; i++)
                    uid[i] = (byte) Integer.parseInt(rest.substring(2 * i, 2 * i + 2), 16);
                icCard.uid = uid;
                icCard.inField = true;
            } else if (w[0].equals("@idcard")) {
                IDCardInfo card = new IDCardInfo();
                for (String kv : rest.split(";")) {
                    String[] p = kv.split("=", 2);
                    // Every "key=value" sets the public IDCardInfo field of that exact name to the
                    // string value, and an unknown name throws NoSuchFieldException.
                    IDCardInfo.class.getField(p[0].trim()).set(card, p[1].trim());
                }
                IDCardReader.placeCard(card);
            } else {
                // OrderedField keeps the keys in the order written, which matters because call
                // hands out plain values by position.
                call(model, w[0], rest.isEmpty() ? new JSONObject() : JSON.parseObject(rest, Feature.OrderedField));
            }
            // The 300 ms pause lets callbacks from background threads print before the next line
            // runs.
            Thread.sleep(300);
        }
    }

    /** passes the callback, the options object, or the options' values in order, as the method asks */
    private static void call(UHFModel model, String name, JSONObject options) throws Exception {
        // Only the first public method with this name that carries @UniJSMethod is invoked, and
        // overloads after it are never tried.
        for (Method m : UHFModel.class.getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(UniJSMethod.class))
                continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] args = new Object[types.length];
            // Plain parameters take the option values in key order: for a method taking (boolean,
            // int, UniJSCallback), {"a":true,"b":30} gives true, 30 and a printing callback. Too
            // few values throws NoSuchElementException.
            Iterator<Object> values = options.values().iterator();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class)
                    args[i] = new UniJSCallback() {
                        public void invoke(Object data) {
                            System.out.println("  " + name + " <- " + data);
                        }

                        public void invokeAndKeepAlive(Object data) {
                            invoke(data);
                        }
                    };
                else if (types[i] == JSONObject.class)
                    args[i] = options;
                else
                    args[i] = values.next();
            }
            m.invoke(model, args);
            return;
        }
        System.out.println("  no JS method " + name);
    }
}
