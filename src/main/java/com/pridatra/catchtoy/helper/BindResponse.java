/*
 * Fields shaped like the user_config JSON of the tests: overlay type, image URL and x, y
 * placement.
 */
package com.pridatra.catchtoy.helper;

public class BindResponse {
    public Data data;

    public static class Data {
        public int type;
        public String imageUrl;
        public int x;
        public int y;
    }
}
