package com.ixnovik.app.database;

/**
 * One campaign banner: the campaign, the image chosen for it, and the action that a click opens
 * (its type, such as "tip" or "call", and its value).
 */
public class Campaign {
    private final int campaignId;
    private final int bannerId;
    private final String type;
    private final String value;

    public Campaign(int campaignId, int bannerId, String type, String value) {
        this.campaignId = campaignId;
        this.bannerId = bannerId;
        this.type = type;
        this.value = value;
    }

    public int getCampaignId() {
        return campaignId;
    }

    /** Id of the campaign image, shown through alm://campaign/<id>. */
    public int getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
