/*
 * Form field for a captcha, with its image source and a CSS query.
 */
package me.lannono.cetscore.entities;

public class CaptchaField extends Field {

    /**
     * 验证码image的src
     */
    public String url;

    public String cssQuery;
}
