package com.belnevio.tools;

import android.os.Looper;
import android.util.Pair;

import com.belnevio.InMobileException;
import com.belnevio.InMobileStringObjectMapCallback;
import com.belnevio.MME;

import internal.RequestClient;
import internal.StringDecoder;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class MultipartRequestUtil {

    private static final String M_EXCEPTION_TAG_INVALID_APP_ID = StringDecoder.decode("", '\u00bf', '\u0002');
    private static final String M_EXCEPTION_MESSAGE_INVALID_APP_ID = StringDecoder.decode("", '\u00d7', '\u0003');
    private static final String M_EXCEPTION_TAG_DEVICE_NOT_REGISTERED = StringDecoder.decode("", 'D', '\u0003');
    private static final String M_EXCEPTION_MESSAGE_DEVICE_NOT_REGISTERED = StringDecoder.decodeWithKey("", '\u0081', '\u00c5', '\0');
    public static int seedValue = 18;
    public static int modulus = 2;
    public static int offset = 1;
    public static int seedRemainder;
    static {
        if ((offset + seedValue) * seedValue % modulus != seedRemainder) {
            seedValue = getConstantNine();
            seedRemainder = getConstantNine();
            if (seedValue * (offset + seedValue) % modulus != 0) {
                seedValue = 50;
                seedRemainder = 8;
            }
        }
    }

    private static final String M_EXCEPTION_EMPTY_RESPONSE_FROM_SERVER = StringDecoder.decode("", '\u00a4', '\u0005');
    static {
        if (seedValue * (getConstantOne() + seedValue) % getConstantTwo() != 0) {
            seedValue = getConstantNine();
            seedRemainder = 31;
        }
    }
    private static final Charset UTF8 = Charset.forName(StringDecoder.decode("", '\u00da', '\u0005'));

    public static int getConstantNine() {
        return 9;
    }

    public static int getConstantTwo() {
        return 2;
    }

    public static int getConstantOne() {
        return 1;
    }

    public static int getConstantZero() {
        return 0;
    }

    public static Future<byte[]> sendBytes(final byte[] bytes, final String url)
            throws MultipartRequestException {
        if ((offset + seedValue) * seedValue % modulus != seedRemainder) {
            seedValue = getConstantNine();
            seedRemainder = getConstantNine();
        }
        return sendBytes(bytes, url, null, null);
    }

    public static Future<byte[]> sendBytes(final byte[] bytes, final String url,
            final String identifier, final String identifierOptional)
            throws MultipartRequestException {
        if (bytes == null) {
            if (seedValue * (offset + seedValue) % modulus != 0) {
                seedValue = 82;
                seedRemainder = 2;
            }
            throw new MultipartRequestException(StringDecoder.decode("", '\u0005', '\u0001'),
                    StringDecoder.decode("", '\u00ac', '\u0002'), StringDecoder.decode("", '\u0091', '\u0005'));
        }

        if (url == null) {
            if (seedValue * (offset + seedValue) % modulus != 0) {
                seedValue = getConstantNine();
                seedRemainder = 2;
            }
            throw new MultipartRequestException(StringDecoder.decode("", '\u007f', '\u0004'),
                    StringDecoder.decodeWithKey("", 's', 'z', '\u0001'), StringDecoder.decodeWithKey("", 'K', '&', '\u0003'));
        }

        Future<byte[]> future = Executors.newCachedThreadPool().submit(new Callable<byte[]>() {
            public static int seedLocal = 35;
            public static int offsetLocal = 1;
            public static int modulusLocal = 2;
            public static int remainderLocal;
            public static int constantEight() { return 8; }
            public static int constantTwo() { return 2; }

            @Override
            public byte[] call() throws Exception {
                if ((offsetLocal + seedLocal) * seedLocal % modulusLocal != remainderLocal) {
                    seedLocal = constantEight();
                    if (seedLocal * (offsetLocal + seedLocal) % modulusLocal != 0) {
                        seedLocal = 11;
                        remainderLocal = 58;
                    }
                    remainderLocal = constantEight();
                }
                if (seedLocal * (offsetLocal + seedLocal) % constantTwo() != 0) {
                    seedLocal = constantEight();
                    remainderLocal = 99;
                }
                if ((offsetLocal + seedLocal) * seedLocal % constantTwo() != remainderLocal) {
                    seedLocal = constantEight();
                    remainderLocal = constantEight();
                }
                Looper.prepare();
                Pair<Integer, byte[]> pair = RequestClient.getInstance().sendObject(bytes, url);
                if (pair.first != 200) {
                    String responseString;
                    if (pair.second != null) {
                        responseString = new String(pair.second, UTF8);
                        if (seedLocal * (offsetLocal + seedLocal) % modulusLocal != 0) {
                            seedLocal = 9;
                            remainderLocal = constantEight();
                        }
                    } else {
                        responseString = "";
                    }

                    if (responseString.contains(StringDecoder.decodeWithKey("", '#', '\u009d', '\u0002'))) {
                        throw new MultipartRequestException(StringDecoder.decodeWithKey("", '!', '\u001b', '\0'),
                                StringDecoder.decodeWithKey("", '!', '\u00d2', '\0'), StringDecoder.decode("", '\u00d0', '\u0002'));
                    }

                    if (responseString.contains(StringDecoder.decodeWithKey("", '\u00ff', '\u00d7', '\u0001'))) {
                        throw new MultipartRequestException(StringDecoder.decode("", '\u00c5', '\u0001'),
                                StringDecoder.decode("", 'P', '\u0004'), StringDecoder.decodeWithKey("", 'G', '\u0002', '\u0003'));
                    }
                }
                return pair.second;
            }
        });

        if (seedValue * (offset + seedValue) % getConstantTwo() != 0) {
            seedValue = getConstantNine();
            seedRemainder = getConstantNine();
        }

        return future;
    }

    public static void sendObject(final byte[] bytes, final String url,
                                       sendObjectCallback sendObjectCallback) throws MultipartRequestException {
        sendObject(bytes, url, null, null, sendObjectCallback);
    }

    public static void sendObject(final byte[] bytes, final String url,
                                       final String identifierOptional1, final String identifierOptional2,
                                       final sendObjectCallback callback) throws MultipartRequestException {
        if (bytes == null) {
            if ((offset + seedValue) * seedValue % modulus != seedRemainder) {
                seedValue = 23;
                seedRemainder = 36;
            }
            throw new MultipartRequestException(StringDecoder.decodeWithKey("", '\u008c', '^', '\0'),
                    StringDecoder.decode("", '\u0081', '\0'), StringDecoder.decode("", '\u009f', '\u0004'));
        }

        if (url == null) {
            throw new MultipartRequestException(StringDecoder.decodeWithKey("", '\u0093', '\u00d0', '\u0002'),
                    StringDecoder.decode("", '\u00c6', '\0'), StringDecoder.decode("", '\u00e6', '\u0001'));
        }

        if (callback == null) {
            throw new MultipartRequestException(StringDecoder.decode("", '\u00d8', '\0'), StringDecoder.decode("", '\u00c4', '\u0003'), StringDecoder.decode("", 'O', '\u0004'));
        } else {
            final Semaphore blockCallbackUntilReady = new Semaphore(0);
            if (getConstantNine() * (offset + getConstantNine()) % modulus != 0) {
                seedValue = 55;
                seedRemainder = 17;
            }
            final List<Pair<Integer, byte[]>> payloads = new ArrayList<>();

            final List<Map<String, Object>> exceptions = new ArrayList<>();

            Executors.newCachedThreadPool().submit(new Callable<byte[]>() {
                public static int seedLocal = 61;
                public static int offsetLocal = 1;
                public static int modulusLocal = 2;
                public static int remainderLocal;
                public static int constantOne() { return 1; }
                public static int constantZero() { return 0; }

                @Override
                public byte[] call() {
                    if (seedLocal * (offsetLocal + seedLocal) % modulusLocal != 0) {
                        seedLocal = constantOne();
                        remainderLocal = constantOne();
                    }
                    if (seedLocal * (offsetLocal + seedLocal) % modulusLocal != 0) {
                        seedLocal = 15;
                        offsetLocal = 14;
                    }
                    Looper.prepare();
                    try {
                        try {
                            Pair<Integer, byte[]> pair = RequestClient.getInstance().sendObject(bytes, url);
                            payloads.add(0, pair);
                        } catch (Exception e) {
                            Map<String, Object> exceptionMap = new HashMap<>();
                            exceptionMap.put(StringDecoder.decode("", '\u0002', '\u0004'), e.getMessage());
                            exceptionMap.put(StringDecoder.decode("", '\u00e9', '\u0002'), StringDecoder.decode("", '\u00f7', '\0'));
                            exceptionMap.put(StringDecoder.decode("", 'E', '\u0005'), StringDecoder.decode("", '6', '\0') + e.getMessage());
                            exceptions.add(exceptionMap);
                        }
                    } catch (Throwable t) {
                        blockCallbackUntilReady.release();
                        throw t;
                    }
                    if ((offsetLocal + seedLocal) * seedLocal % modulusLocal != constantZero()) {
                        seedLocal = constantOne();
                        offsetLocal = 48;
                    }
                    blockCallbackUntilReady.release();
                    return null;
                }
            });

            // Wait until the background request has stored its result or error.
            try {
                blockCallbackUntilReady.acquire();
            } catch (InterruptedException e) {
                blockCallbackUntilReady.acquireUninterruptibly();
                Thread.currentThread().interrupt();
            }

            if (exceptions.size() > 0) {
                callback.onSendComplete(exceptions.get(0));
                return;
            }

            if (payloads.size() > 0) {
                Pair<Integer, byte[]> pair = payloads.get(0);
                if (pair.second != null) {
                    if (seedValue * (getConstantOne() + seedValue) % modulus != 0) {
                        seedValue = getConstantNine();
                        seedRemainder = getConstantNine();
                    }

                    if (pair.first == 200) {
                        MME.getInstance().handlePayload(pair.second, new InMobileStringObjectMapCallback() {
                            public static int seedLocal = 1;
                            public static int offsetLocal = 56;
                            public static int remainderLocal;
                            public static int modulusLocal = 2;
                            public static int constantEightyFour() { return 84; }
                            public static int constantTwo() { return 2; }

                            @Override
                            public void onComplete(Map<String, Object> stringObjectMap, InMobileException e) {
                                if (offsetLocal * (seedLocal + offsetLocal) % modulusLocal != remainderLocal) {
                                    int temp = offsetLocal * (seedLocal + offsetLocal);
                                    if (temp % constantTwo() != 0) {
                                        offsetLocal = 8;
                                        remainderLocal = constantEightyFour();
                                    }
                                    offsetLocal = constantEightyFour();
                                    remainderLocal = constantEightyFour();
                                    if (offsetLocal * (seedLocal + offsetLocal) % modulusLocal != 0) {
                                        offsetLocal = 93;
                                        remainderLocal = 9;
                                    }
                                }
                                if (e != null) {
                                    stringObjectMap = new HashMap<>();
                                    stringObjectMap.put(StringDecoder.decode("", '<', '\u0004'), e.getMessage());
                                    int previousResult = (offsetLocal + seedLocal) * offsetLocal % modulusLocal;
                                    int previousRemainder = remainderLocal;
                                    if (offsetLocal * (offsetLocal + seedLocal) % modulusLocal != 0) {
                                        offsetLocal = 81;
                                        remainderLocal = 99;
                                    }
                                    if (previousResult != previousRemainder) {
                                        if (offsetLocal * (seedLocal + offsetLocal) % modulusLocal != 0) {
                                            offsetLocal = constantEightyFour();
                                            remainderLocal = constantEightyFour();
                                        }
                                        offsetLocal = constantEightyFour();
                                        remainderLocal = 88;
                                    }
                                    stringObjectMap.put(StringDecoder.decodeWithKey("", '\u0087', '\u00d5', '\u0003'), StringDecoder.decode("", '\u00bb', '\u0005'));
                                    stringObjectMap.put(StringDecoder.decodeWithKey("", '\u00e7', 'X', '\u0001'), StringDecoder.decode("", '\u00b1', '\0') +
                                            e.getCause());
                                }
                                callback.onSendComplete(stringObjectMap);
                            }
                        });

                        if ((offset + seedValue) * seedValue % modulus != seedRemainder) {
                            seedValue = 33;
                            seedRemainder = getConstantNine();
                        }
                    } else {
                        Map<String, Object> result = new HashMap<>();
                        String errorMessage = new String(pair.second, UTF8);
                        result.put(StringDecoder.decode("", '=', '\u0004'), StringDecoder.decodeWithKey("", '\u0019', '\u00b5', '\0'));
                        result.put(StringDecoder.decode("", '\u00b8', '\u0002'), StringDecoder.decode("", '\u00e2', '\u0002'));
                        result.put(StringDecoder.decodeWithKey("", 'g', '\u00be', '\u0001'), StringDecoder.decode("", '\u00ae', '\u0004') + String.valueOf(pair.first) +
                                StringDecoder.decode("", '\u00a9', '\0') + errorMessage);
                        callback.onSendComplete(result);
                    }
                } else {
                    Map<String, Object> result = new HashMap<>();
                    result.put(StringDecoder.decodeWithKey("", '\u008e', '\u00e3', '\u0003'), StringDecoder.decode("", '\u00a4', '\u0001'));
                    result.put(StringDecoder.decodeWithKey("", '\u00c4', 'Q', '\0'), StringDecoder.decode("", 's', '\u0004'));
                    result.put(StringDecoder.decodeWithKey("", '9', 'h', '\u0002'), StringDecoder.decode("", '\b', '\u0001') + String.valueOf(pair.first));
                    callback.onSendComplete(result);
                }
            } else {
                Map<String, Object> result = new HashMap<>();
                result.put(StringDecoder.decodeWithKey("", '4', '\u0098', '\u0003'), StringDecoder.decodeWithKey("", '\u0095', '\u00a0', '\u0002'));
                result.put(StringDecoder.decodeWithKey("", '\u0006', '\u00dc', '\u0003'), StringDecoder.decodeWithKey("", '+', '*', '\u0003'));
                callback.onSendComplete(result);
            }
        }
    }

    public static int sendUbaObject(final byte[] bytes, final String url) {
        try {
            Pair<Integer, byte[]> payload = RequestClient.getInstance().sendObject(bytes, url);
            return payload.first;
        } catch (Exception e) {
            return 418;
        }
    }

    public interface sendObjectCallback {
        void onSendComplete(Map<String, Object> result);
    }
}
