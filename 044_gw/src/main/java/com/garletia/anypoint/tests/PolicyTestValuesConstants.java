package com.garletia.anypoint.tests;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

/**
 * Values the gateway tests build their APIs and policies from.
 */
public class PolicyTestValuesConstants {

  public static final Long API_ID = 1L;
  public static final Long API_ID_2 = 2L;
  public static final ApiKey API_KEY = new ApiKey(API_ID);
  public static final ApiKey API_KEY_2 = new ApiKey(API_ID_2);

  public static final PolicyTemplateKey POLICY_TEMPLATE_KEY = new PolicyTemplateKey("groupId", "assetId", "1.0.0");
  public static final PolicyTemplateKey POLICY_TEMPLATE_KEY_2 = new PolicyTemplateKey("groupId", "assetId-2", "1.0.0");
}
