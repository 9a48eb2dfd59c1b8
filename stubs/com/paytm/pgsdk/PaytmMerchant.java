package com.paytm.pgsdk;

/** Stand-in for the Paytm PG SDK's PaytmMerchant: the merchant's settings and its checksum URLs (the stand-in reaches none). */
public class PaytmMerchant {
	public String mChannelId;
	public String mMerchantIdentifier;
	public String mIndustryTypeId;
	public String mWebsite;
	public String mTheme;
	final String checksumGenerationUrl;
	final String checksumVerificationUrl;

	public PaytmMerchant(String checksumGenerationUrl, String checksumVerificationUrl) {
		this.checksumGenerationUrl = checksumGenerationUrl;
		this.checksumVerificationUrl = checksumVerificationUrl;
	}
}
