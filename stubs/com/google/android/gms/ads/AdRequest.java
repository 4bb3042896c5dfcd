// Stand-in for AdMob's com.google.android.gms.ads.AdRequest: what an ad request targets, with
// AdMob's gender and error codes.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest
{
  public static final int GENDER_UNKNOWN = 0;
  public static final int GENDER_MALE = 1;
  public static final int GENDER_FEMALE = 2;

  public static final int ERROR_CODE_INTERNAL_ERROR = 0;
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_NO_FILL = 3;

  /**
   * This stub has no public getters for gender, keywords or test devices. AdMob's AdRequest has
   * getGender and getKeywords.
   */
  final int gender;
  final List<String> keywords;
  final List<String> testDevices;

  AdRequest(Builder builder)
  {
    gender = builder.gender;
    keywords = builder.keywords;
    testDevices = builder.testDevices;
  }

  public static class Builder
  {
    int gender = GENDER_UNKNOWN;
    final List<String> keywords = new ArrayList<String>();
    final List<String> testDevices = new ArrayList<String>();

    public Builder setGender(int gender)
    {
      this.gender = gender;
      return this;
    }

    public Builder addKeyword(String keyword)
    {
      keywords.add(keyword);
      return this;
    }

    public Builder addTestDevice(String deviceId)
    {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build()
    {
      return new AdRequest(this);
    }
  }
}
