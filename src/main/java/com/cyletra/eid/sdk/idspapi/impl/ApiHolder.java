/*
 * Gives subclasses one static IdsApi instance, shared by all of them.
 */
package com.cyletra.eid.sdk.idspapi.impl;

//共用一个IdsApi接口对象
public abstract class ApiHolder {
   /**
    * Public and non-final, so reassigning it switches the instance for every caller.
    */
   public static IdsApi api = new IdsApi();

}
