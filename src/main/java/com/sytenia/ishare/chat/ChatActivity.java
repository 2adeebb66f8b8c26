/*
 * Base activity for chat screens: it binds a pull-to-refresh list to a ChatListAdapter over
 * chatDataList, loads earlier pages on pull-down, polls for newer messages on a timer, and offers
 * a rating and comment dialog with sharing buttons. chatDataList is the shared state: paging
 * inserts at index 0 and sends the first entry's server_id as its cursor, while polling takes its
 * id from the end of the list. Network callbacks hand off to finishLoadDataHandler, which redraws
 * the list and ends the pull spinner. One of initChatFunction or initCSAChatFunction must run
 * before any refresh, poll or list lookup, because those methods create the list and the adapter.
 */
package com.sytenia.ishare.chat;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.Message.ChatMessage;
import com.sytenia.ishare.sharedcard.PullToRefreshBase;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.WidgetController;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends IShareActivity {

  private static final String TAG = "ChatActivity";

  public final static int REQUEST_IMAGE = 2;
  public final static int FINISH_DATA_WHAT = 1;

  public ChatPullToRefreshListView chatPullToRefreshListView;
  public ListView chatListView;
  ArrayList<ChatMessage> chatDataList;
  ChatListAdapter chatAdapter;
  public TextView chatHintTv;

  // 调用Runnable须用到的变量
  public final int loadChatMsgCount = 20;
  /**
   * Delay in milliseconds between polling runs. Each run of getNewestMsgRunnable reposts itself
   * with this delay.
   */
  public int GET_NEWEST_CHAT_MSG_INTERVAL = 5000;

  // 上传图片使用的变量
  public boolean showCamera = true;
  public int maxNum = 3;
  public ArrayList<String> mSelectPath;
  public int selectedMode = 1;

  /**
   * Card-chat setup: the adapter shows oppositeAvatar, and pull-down pages through getChatRecords.
   * The list and adapter are created first because initPullRefreshList binds the adapter to the
   * ListView.
   */
  public void initChatFunction(ChatPullToRefreshListView pullToRefreshListView, String oppositeAvatar) {
    chatPullToRefreshListView = pullToRefreshListView;
    chatDataList = new ArrayList<>();
    chatAdapter = new ChatListAdapter(ChatActivity.this, chatDataList, oppositeAvatar);
    initPullRefreshList(pullToRefreshListView, true);
  }

  /**
   * Same setup with a fixed avatar. Pull-down pages through getCSAChatRecords instead, since
   * isAimOrder is false.
   */
  public void initCSAChatFunction(ChatPullToRefreshListView pullToRefreshListView) {
    chatDataList = new ArrayList<>();
    chatAdapter = new ChatListAdapter(ChatActivity.this, chatDataList, "http://cdn.cardhub.example/kefu.png");
    initPullRefreshList(pullToRefreshListView, false);
  }

  /**
   * isAimOrder picks which loader the pull-down listener calls. Pull-up and scroll loading are
   * switched off, so only the pull-down callback does any work.
   */
  public void initPullRefreshList(ChatPullToRefreshListView pullListView, final boolean isAimOrder) {
    chatPullToRefreshListView = pullListView;
    // 设置下拉加载模式
    pullListView.setPullRefreshEnabled(true);
    pullListView.setScrollLoadEnabled(false);
    pullListView.setPullLoadEnabled(false);

    chatListView = pullListView.getRefreshableView();
    chatListView.setDivider(null);
    chatListView.setAdapter(chatAdapter);
    chatListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
    WidgetController.getInstance().removeListViewDefaultPressedBackground(chatListView, IShareContext.mContext);
    WidgetController.getInstance().fadeViewEdage(chatListView);
    // With TRANSCRIPT_MODE_NORMAL, the list scrolls to new rows on a data change only if the last
    // row was already visible.
    chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

    pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        if (isAimOrder) {
          // Stays 0 when the list is empty. Otherwise it takes the id of index 0, where older
          // pages are inserted, so that id serves as the paging cursor.
          int lastChatServerId = 0;
          if (chatDataList.size() > 0)
            lastChatServerId = chatDataList.get(0).server_id;

          getChatRecords(CardChatActivity.cardId, CardChatActivity.oppositeUid + "",
              lastChatServerId, true);
        } else { // 如果是客服的聊天记录
          // Same cursor rule as the card-chat branch: the server_id of the first entry, or 0 when
          // nothing is loaded.
          ChatMessage chatMessage = null;
          if (chatDataList.size() > 0) {
            chatMessage = chatDataList.get(0);
          }
          int lastChatServerId = 0;
          if (chatMessage != null)
            lastChatServerId = chatMessage.server_id;

          getCSAChatRecords(lastChatServerId);
        }
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

      }
    });
  }

  /**
   * Created as a field, so it belongs to the looper of the thread that builds the activity.
   * Loaders post FINISH_DATA_WHAT to redraw the list there. The hint text is hidden once at least
   * one message exists and is never shown again here.
   */
  public Handler finishLoadDataHandler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      super.handleMessage(msg);

      if (msg.what == FINISH_DATA_WHAT) {
        if (chatHintTv != null && chatHintTv.getVisibility() != View.GONE) {
          if (chatDataList.size() > 0) {
            chatHintTv.setVisibility(View.GONE);
          }
        }

        chatPullToRefreshListView.onPullDownRefreshComplete();
        // Reassigning the same list object keeps the adapter pointed at chatDataList before it is
        // told to redraw.
        chatAdapter.chatMessageList = chatDataList;
        chatAdapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * Does nothing here. The card-chat pull-down calls it with isRefresh true and the oldest loaded
   * server_id.
   */
  protected void getChatRecords(int cardId, String toUid, int lastMsgId, boolean isRefresh) {
  }

  /**
   * Returns null here. The share buttons in showCommentDialog pass its result straight to
   * Platform.share.
   */
  public Platform.ShareParams getShareParams(boolean isWechatMoment) {
    return null;
  }

  /**
   * Does nothing here. getNewestMsgRunnable calls it once per interval with the newest known
   * server id.
   */
  public void pollingChat(int cardId, String toUId, int latestChatId) {
  }

  /**
   * 跟客服聊天的功能，分页
   */
  public void getCSAChatRecords(int lastChatId) {
    // Sends the cursor and a page size of 20, the same value as loadChatMsgCount.
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("last_chatid", lastChatId + ""));
    params.add(new BasicNameValuePair("size", "20"));
    HttpTask.startAsyncDataPostRequest("https://www.cardhub.example/service/Get_Service_Chat_C", params,
        new HttpDataResponse() {
          public void onRecvOK(HttpRequestBase mHttpRequest, String result) {
            try {
              JSONObject jsonObject = new JSONObject(result);
              int status = jsonObject.getInt("status");
              if (status == 0) {
                JSONArray dataArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < dataArray.length(); i++) {
                  JSONObject data = dataArray.getJSONObject(i);
                  ChatMessage chatMessage = JsonObjectUtil.parseJsonToChatMsg(data);
                  // Records loaded from the server are marked as already sent.
                  chatMessage.sendStatus = ChatMessage.sendedFlag;

                  // Each item goes to index 0, so a response [a, b, c] ends up as c, b, a ahead of
                  // the messages already loaded.
                  chatDataList.add(0, chatMessage);
                }

                // Redrawing goes through finishLoadDataHandler, which also completes the
                // pull-down.
                Message m = new Message();
                m.what = FINISH_DATA_WHAT;
                finishLoadDataHandler.sendMessage(m);
              } else if (status == 2) {
                Toast.makeText(ChatActivity.this, R.string.not_login, Toast.LENGTH_LONG).show();
              } else {
                Toast.makeText(ChatActivity.this, R.string.unknown_error, Toast.LENGTH_LONG)
                    .show();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              // An unparsable response still stops the pull spinner, but the list is left
              // unchanged.
              chatPullToRefreshListView.onPullDownRefreshComplete();
            }
          }

          public void onReceiving(HttpRequestBase request, int total, int downloaded) {

          }

          public void onRecvError(HttpRequestBase mHttpRequest, HttpCode errcode) {
            Toast.makeText(ChatActivity.this, R.string.server_error, Toast.LENGTH_SHORT).show();
            chatPullToRefreshListView.onPullDownRefreshComplete();
          }

          public void onRecvCancelled(HttpRequestBase request) {

          }
        });
  }

  /**
   * 弹出评论dialog，可分享到微信
   */
  public void showCommentDialog() {
    // The dialog is built and shown at once. Its widgets are then looked up inside the custom
    // layout.
    final MaterialDialog shareDialog = new MaterialDialog.Builder(this).customView(
        R.layout.pay_success_sharecard_dialog, false).show();
    final EditText contentEt =
        (EditText) shareDialog.getCustomView().findViewById(R.id.dialog_comment_et);
    final RatingBar ratingBar =
        (RatingBar) shareDialog.getCustomView().findViewById(R.id.dialog_comment_rating_bar);
    final FButton commitBtn =
        (FButton) shareDialog.getCustomView().findViewById(R.id.dialog_commit_btn);
    final ImageView wechatIv =
        (ImageView) shareDialog.getCustomView().findViewById(R.id.share_wechat_iv);
    final ImageView wechatMomentIv =
        (ImageView) shareDialog.getCustomView().findViewById(R.id.share_wechatmoment_iv);
    wechatIv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The false flag asks getShareParams for the non-moments variant. The second button below
        // passes true.
        Platform.ShareParams sp = getShareParams(false);
        Platform weChat = ShareSDK.getPlatform("Wechat");
        weChat.share(sp);
      }
    });

    wechatMomentIv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Platform.ShareParams sp = getShareParams(true);
        Platform weChat = ShareSDK.getPlatform("WechatMoments");
        weChat.share(sp);
      }
    });

    commitBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        float rating = ratingBar.getRating();
        String content = contentEt.getText().toString();
        // Only a fully empty string is rejected, so text made only of spaces is still sent.
        if ("".equals(content)) {
          Toast.makeText(ChatActivity.this, "请填写评论", Toast.LENGTH_SHORT).show();
        } else {
          // The dialog closes right away without waiting for the server. The outcome is reported
          // only by the toasts in publishComment.
          publishComment(rating, content, CardChatActivity.cardId);
          shareDialog.dismiss();
        }
      }
    });
  }

  /**
   * 发表评论
   */
  public void publishComment(float ratings, String content, int cardId) {
    // All three fields are sent as strings. The rating uses Float's string form, so 3.5 becomes
    // "3.5" and 4 becomes "4.0".
    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
    params.add(new BasicNameValuePair("card_id", cardId + ""));
    params.add(new BasicNameValuePair("comment", content));
    params.add(new BasicNameValuePair("rating", ratings + ""));
    HttpTask.startAsyncDataPostRequest("https://www.cardhub.example/comment/Add_Comment_C", params, new HttpDataResponse() {

      @Override
      public void onRecvOK(HttpRequestBase request, String result) {
        // 判断返回值 status = 0成功 2未登录 其他出错
        try {
          Log.v(TAG, result + "result");
          JSONObject jsonObject;
          jsonObject = new JSONObject(result);
          int status = jsonObject.getInt("status");
          Log.e(TAG, jsonObject.toString());
          if (status == 0) {
            Toast.makeText(ChatActivity.this, "评论成功", Toast.LENGTH_LONG).show();
          } else if (status == 2) {
            Toast.makeText(ChatActivity.this, R.string.not_login, Toast.LENGTH_LONG).show();
          } else {
            Toast.makeText(ChatActivity.this, R.string.unknown_error, Toast.LENGTH_LONG).show();
          }
        } catch (JSONException e) {
          Log.v(TAG, e.toString());
          e.printStackTrace();
        }
      }

      @Override
      public void onRecvError(HttpRequestBase mHttpRequest, HttpCode errcode) {
        Toast.makeText(ChatActivity.this, "网络错误，请稍后重试", Toast.LENGTH_LONG).show();
      }

      @Override
      public void onRecvCancelled(HttpRequestBase request) {
      }

      @Override
      public void onReceiving(HttpRequestBase request, int total, int downloaded) {
      }
    });
  }

  /**
   * 定时去获取最新的聊天记录
   */
  public Handler timerHandler = new Handler();

  /**
   * Scans from the end for the last message with a non-zero server_id. For example, ids [10, 11,
   * 0] give 11, and if no message has one, 0 is sent. The runnable then reposts itself, so polling
   * continues until stopGetNewestMsgTiming removes it.
   */
  public Runnable getNewestMsgRunnable = new Runnable() {
    public void run() {
      int latestChatId = 0;
      for (int i = chatDataList.size() - 1; i >= 0; i--) {
        ChatMessage chatMessage = chatDataList.get(i);
        if (chatMessage.server_id != 0) {
          latestChatId = chatMessage.server_id;
          break;
        }
      }
      pollingChat(CardChatActivity.cardId, CardChatActivity.oppositeUid + "", latestChatId);
      // 五秒执行一次本方法
      timerHandler.postDelayed(getNewestMsgRunnable, GET_NEWEST_CHAT_MSG_INTERVAL);
    }
  };

  @Override
  protected void onRestart() {
    // Polling restarts only when the activity returns from the stopped state and
    // CSAChatActivity.isChatingCSA is false. The first poll comes one full interval later.
    super.onRestart();
    // 不是跟客服聊天时，开启定时获取聊天内容的方法
    if (!CSAChatActivity.isChatingCSA) {
      startGetNewestMsgTiming();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // 不是跟客服聊天时
    if (!CSAChatActivity.isChatingCSA) {
      stopGetNewestMsgTiming();
    }
  }

  /**
   * Each call starts another self-reposting chain. Two calls without a stop in between give two
   * polls per interval.
   */
  public void startGetNewestMsgTiming() {
    // 五秒执行一次本方法
    timerHandler.postDelayed(getNewestMsgRunnable, GET_NEWEST_CHAT_MSG_INTERVAL);
  }

  /**
   * removeCallbacks drops every pending post of this runnable, so a single call ends all running
   * chains.
   */
  public void stopGetNewestMsgTiming() {
    if (timerHandler != null && getNewestMsgRunnable != null) {
      timerHandler.removeCallbacks(getNewestMsgRunnable);
    }
  }

  /**
   * 判断消息是否在聊天列表里面
   */
  public boolean chatIsInChatList(int chatId) {
    // A linear scan that skips null entries. A chatId of 0 matches any message whose server_id is
    // still 0.
    for (int i = 0; i < chatDataList.size(); i++) {
      ChatMessage chatMessage = chatDataList.get(i);
      if (chatMessage != null && chatMessage.server_id == chatId) {
        return true;
      }
    }
    return false;
  }
}
