/*
 * Defines three HTTP verb constants: GET, POST and DELETE.
 */
package com.calvonor.ht.http;

public enum HttpMethod {


        GET,

        POST,

        DELETE

}
