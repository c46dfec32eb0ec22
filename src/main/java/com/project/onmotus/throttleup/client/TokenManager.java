package com.project.onmotus.throttleup.client;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTCreationException;

import java.util.Date;

/**
 * Makes the Bearer token for one serial number, signed as OTAFirmwareUpdate.checkForUpdate signs
 * its JWT (HMAC256 keyed with the reversed serial). Once made it is announced with the
 * "token.to.client" broadcast.
 */
public class TokenManager {
    private static final String TAG = "MainBluetoothActivity";

    static long TOKEN_LIFETIME_MS = 60 * 60 * 1000;

    private String token;
    private Date expiresAt;

    public TokenManager(Context context, String serialNumber) {
        String APIKey = new StringBuilder(serialNumber).reverse().toString();
        try {
            Algorithm algorithm = Algorithm.HMAC256(APIKey);
            expiresAt = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            token = JWT.create()
                    .withIssuer("auth0")
                    .withClaim("serial", serialNumber)
                    .withExpiresAt(expiresAt)
                    .sign(algorithm);
        } catch (JWTCreationException exception) {
            Log.e(TAG, "ERROR CREATING JWT:" + exception);
        }

        Intent intent = new Intent("token.to.client");
        intent.setPackage(context.getPackageName());
        intent.putExtra("haveValidToken", isTokenValid());
        context.sendBroadcast(intent);
    }

    /**
     * True while the token exists and has not expired.
     */
    public boolean isTokenValid() {
        return token != null && expiresAt.getTime() > System.currentTimeMillis();
    }

    public String getToken() {
        return token;
    }
}
