package com.evmerel.account.base;

/**
 * The account server's paths, under the address that DomainHelper gives.
 */
public class Contants {

    /** The account for a vivotoken and open id. */
    public static final String ACCOUNT_GETTOKEN_URL = "/account/token";
    /** The account for an auth token; a client of another server may point it elsewhere. */
    public static String ACCOUNT_GETTOKEN_URL_ORGINAL = "/account/authtoken";
    public static final String ACCOUNT_GETTOKEN_URL_ORGINAL_INVALED = "/account/authtoken/invalid";
    /** The partner open id and open token of an app for the account's token. */
    public static final String ACCOUNT_GETTOKEN_URL_EXPORT = "/account/opentoken";
    public static final String ACCOUNT_CHECK_AVATAR_EXIST_URL = "/account/avatar";
    public static final String ACCOUNT_VARIFYASSWORD_URL = "/account/password/verify";
    public static final String ACCOUNT_V3S2_PWDCHECK_GETVIVOTOKEN_URL = "/account/password/vivotoken";
    public static final String ACCOUNT_GET_ACCOUNT_INFO_URL = "/account/retrieved";

    /** The token answers come in the export form, {"stat", "data": {"partnerOpenid", "openToken"}}. */
    public static boolean isExport = true;
}
