/*
 * Message store of the talk server stand-in: one chat per unordered pair of user ids, messages
 * kept in memory in key order. Keys come from one counter, so they grow within every chat and
 * also name a message across chats. Not thread-safe: TalkServer guards it with its own lock.
 */
package talkserver;

import client.net.chat.Chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ChatStore {

    /** A stored message and its state for the recipient. */
    static final class Stored {
        Chat.Msg msg;
        boolean delivered;

        Stored(Chat.Msg msg) {
            this.msg = msg;
        }
    }

    /** The messages of one pair of users, oldest first. */
    private static final class Conversation {
        final long a;
        final long b;
        final List<Stored> messages = new ArrayList<Stored>();

        Conversation(long a, long b) {
            this.a = a;
            this.b = b;
        }

        boolean has(long user) {
            return a == user || b == user;
        }
    }

    private static final Comparator<Stored> BY_KEY = new Comparator<Stored>() {
        @Override
        public int compare(Stored x, Stored y) {
            return Long.compare(x.msg.getMsgkey(), y.msg.getMsgkey());
        }
    };

    private final Map<String, Conversation> chats = new HashMap<String, Conversation>();
    private long lastKey = 0;

    private Conversation chat(long a, long b, boolean create) {
        String key = Math.min(a, b) + ":" + Math.max(a, b);
        Conversation chat = chats.get(key);
        if (chat == null && create) {
            chat = new Conversation(Math.min(a, b), Math.max(a, b));
            chats.put(key, chat);
        }
        return chat;
    }

    /** Stores msg (from and to set) under the next key; last_msgkey is the chat's previous key. */
    Stored add(Chat.Msg msg) {
        Conversation chat = chat(msg.getFrom(), msg.getTo(), true);
        long previous = chat.messages.isEmpty() ? 0 : chat.messages.get(chat.messages.size() - 1).msg.getMsgkey();
        Stored stored = new Stored(msg.toBuilder().setMsgkey(++lastKey).setLastMsgkey(previous).build());
        chat.messages.add(stored);
        return stored;
    }

    /** The message that from already sent to to with this local id, or null. */
    Stored findSent(long from, long to, long localId) {
        Conversation chat = chat(from, to, false);
        if (chat != null) {
            for (Stored stored : chat.messages) {
                if (stored.msg.getFrom() == from && stored.msg.getLocalid() == localId) {
                    return stored;
                }
            }
        }
        return null;
    }

    /**
     * Messages with after < key < before of the chat (user, peer); the newest count of them (all
     * when count <= 0), oldest first.
     */
    List<Chat.Msg> select(long user, long peer, long after, long before, int count) {
        Conversation target = chat(user, peer, false);
        List<Stored> found = new ArrayList<Stored>();
        if (target != null) {
            for (Stored stored : target.messages) {
                long key = stored.msg.getMsgkey();
                if (key > after && key < before) {
                    found.add(stored);
                }
            }
        }
        Collections.sort(found, BY_KEY);
        if (count > 0 && found.size() > count) {
            found = found.subList(found.size() - count, found.size());
        }
        List<Chat.Msg> result = new ArrayList<Chat.Msg>(found.size());
        for (Stored stored : found) {
            result.add(stored.msg);
        }
        return result;
    }

    /** Messages to user not yet delivered, oldest first. */
    List<Stored> undelivered(long user) {
        List<Stored> found = new ArrayList<Stored>();
        for (Conversation chat : chats.values()) {
            if (chat.has(user)) {
                for (Stored stored : chat.messages) {
                    if (stored.msg.getTo() == user && !stored.delivered) {
                        found.add(stored);
                    }
                }
            }
        }
        Collections.sort(found, BY_KEY);
        return found;
    }

    /** Marks the messages from peer to reader up to key as delivered: the reader has read them. */
    void markRead(long reader, long peer, long upToKey) {
        Conversation chat = chat(reader, peer, false);
        if (chat != null) {
            for (Stored stored : chat.messages) {
                if (stored.msg.getTo() == reader && stored.msg.getMsgkey() <= upToKey) {
                    stored.delivered = true;
                }
            }
        }
    }

    /** Removes the message with key from the chat (user, peer); false when it is not there. */
    boolean delete(long user, long peer, long key) {
        Conversation chat = chat(user, peer, false);
        if (chat != null) {
            for (Iterator<Stored> it = chat.messages.iterator(); it.hasNext();) {
                if (it.next().msg.getMsgkey() == key) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /** All stored messages of the chat (a, b), oldest first. */
    List<Chat.Msg> messages(long a, long b) {
        return select(a, b, Long.MIN_VALUE, Long.MAX_VALUE, 0);
    }
}
