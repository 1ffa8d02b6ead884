package com.zkteco.android.biometric.module.idcard;

import com.zkteco.android.biometric.module.idcard.exception.IDCardReaderException;
import com.zkteco.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * Stand-in for the ID card reader's SDK (a device). The card on the reader is put there by a test
 * or example with {@link #placeCard}.
 */
public class IDCardReader {

    private static IDCardInfo sCard;
    private boolean mOpen, mSelected;
    private IDCardInfo mLast;

    /** puts a card on the reader, or takes it away with null */
    public static synchronized void placeCard(IDCardInfo card) {
        sCard = card;
    }

    public void open(int index) throws IDCardReaderException {
        // This always succeeds, even with no reader attached, whereas the SDK's open throws
        // IDCardReaderException when the port cannot be opened.
        mOpen = true;
    }

    public void close(int index) throws IDCardReaderException {
        mOpen = mSelected = false;
    }

    public void findCard(int index) throws IDCardReaderException {
        mSelected = false;
        if (!mOpen)
            throw new IDCardReaderException("reader not open");
        synchronized (IDCardReader.class) {
            if (sCard == null)
                throw new IDCardReaderException("no card");
        }
    }

    public void selectCard(int index) throws IDCardReaderException {
        findCard(index);
        mSelected = true;
    }

    /** 1 when the card's text was read */
    public int readCardEx(int index, int mode) throws IDCardReaderException {
        if (!mSelected)
            throw new IDCardReaderException("no card selected");
        synchronized (IDCardReader.class) {
            mLast = sCard;
        }
        return mLast == null ? 0 : 1;
    }

    public IDCardInfo getLastIDCardInfo() {
        return mLast;
    }
}
