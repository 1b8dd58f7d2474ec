package com.alravia.android.net;

/**
 * One message of the push channel: the type line and the text lines that follow it, joined
 * without line breaks. The type is null when the stream ended before a type line.
 */
public class Message {

    private String type;
    private String text;

    public Message(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

}
