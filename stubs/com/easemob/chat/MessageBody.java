// Stand-in for the Easemob 2.x chat SDK (com.easemob.chat.MessageBody).
package com.easemob.chat;

public abstract class MessageBody {
}
