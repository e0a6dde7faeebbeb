/*
 * Ordered array of emoticon codes. A code's index is its position, and EmoticonUtil builds its
 * matching pattern in this order.
 */
package com.velvavan.tec.hichat.emoticon;

/**
 * The emoticon codes: page 0 holds 0 to 13, page 1 holds 14 to 22.
 */
public final class EmoticonTable {
    public static final String[] emoticons = {
            "[微笑]", "[撇嘴]", "[色]", "[发呆]", "[得意]", "[流泪]", "[害羞]", "[闭嘴]", "[睡]", "[大哭]",
            "[尴尬]", "[发怒]", "[调皮]", "[呲牙]", "[惊讶]", "[难过]", "[酷]", "[冷汗]", "[抓狂]", "[吐]",
            "[偷笑]", "[愉快]", "[白眼]"};

    private EmoticonTable() {
    }
}
