/*
 * Collects public String constants whose names join a screen or area prefix with an action suffix.
 * The prefixes are flash_page, login, tab, draw, community, paint, mine, subscription, topic and
 * user. The suffixes include _track, _click and _event. Each value is produced by
 * StringDecoder.decode while the class is being initialized. The class has no methods or
 * instances; other code only reads these fields.
 */
package cn.galnotia.draw.paint.model;

import cn.galnotia.draw.StringDecoder;

public class StatisticsData {

    /**
     * The value comes from a method call, so none of these fields is a compile-time constant.
     * Callers read it at run time instead of inlining it, and it cannot serve as a switch case
     * label.
     */
    public final static String flash_page_track = StringDecoder.decode("");

    public final static String flash_page_ad_click = StringDecoder.decode("");

    public final static String flash_page_skip_click = StringDecoder.decode("");

    /**
     * All initializers run once, in declaration order, during class initialization. The first
     * access to any one field therefore decodes every field in the class.
     */
    public final static String login_page_track = StringDecoder.decode("");

    public final static String login_button_click = StringDecoder.decode("");

    public final static String login_wechat_click = StringDecoder.decode("");

    public final static String login_forget_pwd_click = StringDecoder.decode("");

    public final static String sms_code_click = StringDecoder.decode("");

    public final static String login_register_click = StringDecoder.decode("");

    public final static String login_register_success_event = StringDecoder.decode("");

    /**
     * Names for the main page and its tabs, followed by the draw screen actions.
     */
    public final static String main_page_track = StringDecoder.decode("");

    public final static String tab_home_click = StringDecoder.decode("");

    public final static String tab_community_click = StringDecoder.decode("");

    public final static String tab_message_click = StringDecoder.decode("");

    public final static String tab_mine_click = StringDecoder.decode("");

    public final static String draw_single_click = StringDecoder.decode("");

    public final static String draw_draw_click = StringDecoder.decode("");

    public final static String draw_idea_click = StringDecoder.decode("");

    public final static String draw_banner_click = StringDecoder.decode("");

    /**
     * Names for the community screen's tracking, add and search actions, then the paint and
     * publish actions.
     */
    public final static String community_focus_track = StringDecoder.decode("");

    public final static String community_found_track = StringDecoder.decode("");

    public final static String community_add_click = StringDecoder.decode("");

    public final static String community_search_click = StringDecoder.decode("");

    public final static String paint_savedraft_click = StringDecoder.decode("");

    public final static String paint_publish_click = StringDecoder.decode("");

    public final static String opengles_3_click = StringDecoder.decode("");

    public final static String publish_send_click = StringDecoder.decode("");

    /**
     * Whether written static final or final static, the modifiers mean the same; each field here
     * is public, static and final.
     */
    public static final String main_im_track=StringDecoder.decode("");

    public static final String main_message_track=StringDecoder.decode("");

    /**
     * Names for entries on the mine screen, from album through subscription.
     */
    public static final String mine_album_click = StringDecoder.decode("");

    public final static String mine_fans_click = StringDecoder.decode("");

    public final static String mine_works_click = StringDecoder.decode("");

    public final static String mine_attentions_click = StringDecoder.decode("");

    public final static String mine_help_click = StringDecoder.decode("");

    public final static String mine_homepage_click = StringDecoder.decode("");

    public final static String mine_collect_click = StringDecoder.decode("");

    public final static String mine_rate_click = StringDecoder.decode("");

    public final static String mine_setting_click = StringDecoder.decode("");

    public final static String mine_vip_click =  StringDecoder.decode("");

    public final static String mine_wallet_click =  StringDecoder.decode("");

    public final static String mine_subcription_click = StringDecoder.decode("");

    /**
     * Names for subscription, topic and album screens and their item clicks.
     */
    public static final String subscription_topic_track =  StringDecoder.decode("");

   public static final  String topic_all_click =  StringDecoder.decode("");

    public static final  String subscription_topic_item_click = StringDecoder.decode("");

    public final static String  subscription_album_track = StringDecoder.decode("");

    public final static String  subscription_album_item_click= StringDecoder.decode("");

    public final static String  topic_detail_track = StringDecoder.decode("");

    /**
     * Names for actions on another user's work or profile: praise, comment, gift, follow and
     * unfollow.
     */
    public final static String  user_work_praise_click = StringDecoder.decode("");

    public final static String  user_work_comment_click = StringDecoder.decode("");

    public final static String  user_work_send_gift_click = StringDecoder.decode("");

    public final static String  user_follow_click = StringDecoder.decode("");

    public final static String  user_unFollow_click = StringDecoder.decode("");

}
