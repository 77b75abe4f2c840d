/*
 * One-to-one chat screen: the partner's account, nickname and avatar come from the intent extras
 * userId, fname and fava, and the list mirrors the chat SDK's stored conversation with that
 * account. While resumed it listens for new-message events, and a message from the partner or a
 * send of our own triggers refresh. refresh reloads the whole conversation and scrolls to the end.
 * Outgoing text carries both sides' nicknames and avatars as attributes, so the conversation list
 * can label the chat whichever side spoke last. Rows use one of two layouts chosen by message
 * direction.
 */
package china.labourprotection.medianetwork.chat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import china.labourprotection.medianetwork.R;
import china.labourprotection.medianetwork.global.UserInfo;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊：extras userId（对方帐号）、fname（对方昵称）、fava（对方头像）
 */
public class ChatActivity extends Activity implements EMEventListener {
	private String toChatUsername, fname, fava;
	private ListView listView;
	private EditText et_sendmessage;
	/**
	 * Snapshot of the conversation, rebuilt by each refresh; the inner adapter reads it directly.
	 */
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		toChatUsername = getIntent().getStringExtra("userId");
		fname = getIntent().getStringExtra("fname");
		fava = getIntent().getStringExtra("fava");
		((TextView) findViewById(R.id.name)).setText(fname);
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		listView = (ListView) findViewById(R.id.list);
		adapter = new MessageAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText(et_sendmessage.getText().toString());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so events only arrive while this screen is in
		// front. The refresh that follows picks up messages that arrived while it was paused.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		refresh();
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}

	private void sendText(String content) {
		// An empty box sends nothing. Text made only of spaces is still sent, because the content
		// isn't trimmed.
		if (content.length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setReceipt(toChatUsername);
		message.addBody(new TextMessageBody(content));
		// 自己的昵称头像，和对方的（nick2/avatar2），供对方和通知栏显示
		message.setAttribute("nick", UserInfo.nickName);
		message.setAttribute("avatar", UserInfo.userAvatar);
		message.setAttribute("nick2", fname);
		message.setAttribute("avatar2", fava);
		// No callback is given, so whether the send succeeded isn't reported on this screen.
		EMChatManager.getInstance().sendMessage(message, null);
		et_sendmessage.setText("");
		refresh();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		EMMessage message = (EMMessage) event.getData();
		// Messages from other senders are ignored. refresh is posted to the UI thread because it
		// changes the adapter and the list view.
		if (toChatUsername.equals(message.getFrom())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	private void refresh() {
		messages.clear();
		// The list is replaced whole on each call, not appended to, so it can't hold duplicates of
		// stored messages.
		messages.addAll(EMChatManager.getInstance().getConversation(toChatUsername).getAllMessages());
		adapter.notifyDataSetChanged();
		// Moves to the newest message, which is last in the list.
		listView.setSelection(messages.size() - 1);
	}

	private class MessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types, so convertView recycling never hands a sent-message row layout to a
			// received message or the other way round.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a sent message; any other direction counts as received (type 1).
			return messages.get(position).direct == EMMessage.Direct.SEND ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(getItemViewType(position) == 0
						? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			}
			// Every body is cast to TextMessageBody, so this screen expects text messages only.
			TextMessageBody body = (TextMessageBody) messages.get(position).getBody();
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(body.getMessage());
			return convertView;
		}
	}
}
