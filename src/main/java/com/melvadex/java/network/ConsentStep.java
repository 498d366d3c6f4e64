package com.melvadex.java.network;

/**
 * The steps of the OTP consent flow, each posted to its own totp_consent endpoint.
 */
public enum ConsentStep {
    REQUEST_MODES,
    SELECT_MODE,
    CONFIRM_OTP
}
