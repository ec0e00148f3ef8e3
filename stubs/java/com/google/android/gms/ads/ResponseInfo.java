// Stand-in for Google Mobile Ads' ResponseInfo: details of a served ad, which never exists here.
package com.google.android.gms.ads;

public interface ResponseInfo {

    String getMediationAdapterClassName();
}
