package com.vivo.unionpay.sdk.open;

/**
 * The game's login result.
 */
public interface VivoAccountCallback {

    /**
     * @param result    0 when the player is signed in; 2 when the player's token is no longer
     *                  valid and the sign-in page opens again; any other value is a failure code
     * @param openid    the player's open id for this game, when signed in
     * @param authToken the open token, when signed in
     */
    void onVivoAccountLogin(int result, String openid, String authToken);
}
