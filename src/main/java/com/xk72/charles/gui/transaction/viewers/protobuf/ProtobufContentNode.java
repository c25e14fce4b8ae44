package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.List;

/** The messages of a body: one, or the list of a delimited body. */
public class ProtobufContentNode extends ProtobufNode {
    private final ParsedProtobufMessage parsed;
    private final List<ProtobufNode> messages = new ArrayList<>();

    public ProtobufContentNode(ParsedProtobufMessage parsed) {
        super(null, parsed.getMessageTypeName());
        this.parsed = parsed;
        List<Message> list = parsed.getMessages();
        for (int i = 0; i < list.size(); i++) {
            // A single message is titled with its type name, several as [0], [1] and so on. Edits
            // go to a builder, so the parsed message is left as read.
            messages.add(new ProtobufMessageNode(this, list.size() == 1 ? parsed.getMessageTypeName() : "[" + i + "]", list.get(i).toBuilder(), null, null, -1));
        }
    }

    @Override
    public String getTypeName() {
        return parsed.getMessageTypeName();
    }

    @Override
    protected List<ProtobufNode> createChildren() {
        return messages;
    }

    /** The messages as now edited: a List for a delimited body, else the one Message. */
    public Object getContent() {
        List<Message> built = new ArrayList<>();
        for (ProtobufNode n : messages) {
            built.add(((ProtobufMessageNode) n).build());
        }
        // A delimited body always gives a List, even with one message or none. Otherwise it gives
        // the one message, or null when there is none.
        return parsed.isMultiMessage() ? built : built.isEmpty() ? null : built.get(0);
    }
}
