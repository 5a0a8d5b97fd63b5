/*
 * Static helpers that cut fixed-width fields out of a telegram and pad values back out to a width.
 */
package com.brameto.web.service.config;

import cn.hutool.core.util.StrUtil;

public class EwmMsgTools {

    public static String parseItem(String input, int startIndex, int endIndex){
        // An end past the string is clamped, but a start past the string still throws.
        if(endIndex > input.length()){
            endIndex = input.length();
        }
        return input.substring(startIndex, endIndex).replaceAll("\\^","").replaceAll(" ","");
    }

    public static String fillItem(String input, int len){
        if(input == null){
            return StrUtil.fillAfter("",' ', len);
        }else{
            // Input at or over len is returned as is, never cut.
            if(len<=input.length()){
                return input;
            }else{
                return StrUtil.fillAfter(input,' ', len);
            }
        }
    }

    public static String fillItemLeft(String input, int len){
        if(input == null){
            return StrUtil.fillAfter("",'0', len);
        }else{
            if(len<=input.length()){
                return input;
            }else{
                // Pads with leading zeros, e.g. "43" at width 4 gives "0043".
                return StrUtil.fillBefore(input,'0', len);
            }
        }
    }
}
