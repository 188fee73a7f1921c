// Stand-in for Firebase Instance ID (an FCM registration token comes from Google's servers, which can't be had
// here): hands out one token per sender and scope for this install, made on the device.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final Map<String, String> _tokens = new HashMap<String, String>();

    public static FirebaseInstanceId getInstance()
    {
        return INSTANCE;
    }

    public synchronized String getToken(String senderId, String scope) throws IOException
    {
        String key = senderId + "/" + scope;
        if (!_tokens.containsKey(key))
            _tokens.put(key, UUID.randomUUID().toString());
        return _tokens.get(key);
    }
}
