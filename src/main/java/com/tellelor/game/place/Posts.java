/*
 * Holds one post's category, title, avatar, content, preview and creation text as public strings
 * set by the constructor, for use within the package.
 */
package com.tellelor.game.place;

class Posts {
    public String category;
    public String title;
    public String avatar;
    public String content;
    public String preview;
    public String createdStr;

    public Posts(String category, String title, String avatar, String content, String preview, String createdStr) {
        this.category = category;
        this.title = title;
        this.avatar = avatar;
        this.content = content;
        this.preview = preview;
        this.createdStr = createdStr;
    }
}
