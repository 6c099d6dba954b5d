/*
 * Mutable record of one account's values: the account-level openid, token and sk, plus the partner
 * openid and open token obtained for a single client. Only partnerOpenid can be read back through
 * a getter.
 */
package com.vivo.unionpay.account.base.model;

public class AccountInfo {

    private String openid;
    private String vivoToken;
    private String partnerOpenid;
    private String openToken;
    private String sk;

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setVivoToken(String vivoToken) {
        this.vivoToken = vivoToken;
    }

    public String getPartnerOpenid() {
        return partnerOpenid;
    }

    public void setPartnerOpenid(String partnerOpenid) {
        this.partnerOpenid = partnerOpenid;
    }

    public void setOpenToken(String openToken) {
        this.openToken = openToken;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }
}
