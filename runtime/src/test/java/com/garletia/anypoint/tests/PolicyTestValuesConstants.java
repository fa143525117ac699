package com.garletia.anypoint.tests;

import static java.util.Arrays.asList;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.util.List;

/**
 * Values the gateway tests build their APIs and policies from.
 */
public class PolicyTestValuesConstants {

  public static final Long API_ID = 1L;
  public static final Long API_ID_2 = 2L;
  /**
   * Each key wraps the id of the same suffix: API_KEY belongs to API_ID, API_KEY_2 to API_ID_2.
   */
  public static final ApiKey API_KEY = new ApiKey(API_ID);
  public static final ApiKey API_KEY_2 = new ApiKey(API_ID_2);

  public static final PolicyTemplateKey POLICY_TEMPLATE_KEY = new PolicyTemplateKey("groupId", "assetId", "1.0.0");
  /**
   * Differs from POLICY_TEMPLATE_KEY only in the asset id, so two templates of one group and
   * version can be told apart.
   */
  public static final PolicyTemplateKey POLICY_TEMPLATE_KEY_2 = new PolicyTemplateKey("groupId", "assetId-2", "1.0.0");

  /**
   * GET under /base, POST under /other: a GET of /base/path/resource/1 is one of them, a HEAD of it none.
   */
  public static final HttpResourcePointcut RESOURCE_POINTCUT = new HttpResourcePointcut("/base/.*", "GET");
  public static final HttpResourcePointcut RESOURCE_POINTCUT_2 = new HttpResourcePointcut("/other/.*", "POST");
  /**
   * A fixed-size list from asList: it cannot be added to or removed from.
   */
  public static final List<HttpResourcePointcut> RESOURCE_POINTCUTS = asList(RESOURCE_POINTCUT, RESOURCE_POINTCUT_2);
}
