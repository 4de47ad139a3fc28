/*
 * The connection settings and target list that the release destination sets and every facade it
 * creates reads.
 */
package com.telnotra.sharepoint.online.util;

import com.telnotra.sharepoint.online.facade.SPDTO;

public class SharepointConfig {

    /**
     * Chooses the facade's token grant: AATO365 uses the client secret, REFRESH_TOKEN the refresh
     * token, and any other value, null included, the username and password.
     */
    private ReleaseCommon.AuthMethod authMethod;
    /**
     * Builds both the SharePoint host, tenant + ".sharepoint.com", and the token endpoint under
     * tenant + ".onmicrosoft.com", so it holds only the bare name, such as "contoso".
     */
    private String tenantName;
    /**
     * The facade reads its name and, while its id is null, looks the id up through Graph and
     * writes it into this same object, so later calls reuse it.
     */
    private SPDTO.Site site;
    private String clientId;
    private String clientSecret;
    private String username;
    private String password;
    private String refreshToken;
    /**
     * Its id and name are read on every call; its drive id is filled in here on first Graph use in
     * the same way.
     */
    private SPDTO.List list;
    private SPDTO.ContentType contentType;

    public ReleaseCommon.AuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(ReleaseCommon.AuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public String getTenantName() {
        return tenantName;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public SPDTO.Site getSite() {
        return site;
    }

    public void setSite(SPDTO.Site site) {
        this.site = site;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public SPDTO.List getList() {
        return list;
    }

    public void setList(SPDTO.List list) {
        this.list = list;
    }

    public void setContentType(SPDTO.ContentType contentType) {
        this.contentType = contentType;
    }
}
