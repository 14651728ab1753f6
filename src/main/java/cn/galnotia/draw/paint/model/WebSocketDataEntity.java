/*
 * Defines the message envelope exchanged over a WebSocket in a shared painting room, together with
 * the payload classes that ride in its data field. The static factories build fully filled
 * server-to-client envelopes by setting message text, message type, action, status and direction
 * on a fresh instance, and optionally attaching a payload. Each action, message type and direction
 * value is a string constant obtained once from StringDecoder when the class initializes, so every
 * factory and every envelope shares those same values. The nested classes are plain Jackson-bound
 * beans, and Room and Member can also travel between Android components as Parcelables.
 */
package cn.galnotia.draw.paint.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.galnotia.draw.StringDecoder;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Every class here carries ignoreUnknown, so Jackson skips JSON properties that have no matching
 * field instead of failing, and an older client keeps reading messages that carry extra keys.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebSocketDataEntity {
	/**
	 * The ACTION_ constants below are compared against the action field to choose how a message is
	 * handled; each is computed once during static initialization, so a factory never sees an
	 * unset value.
	 */
	public static final String ACTION_PAINT_BROADCAST = StringDecoder
            .decode("");

	public static final String ACTION_SYSTEM_INFO = StringDecoder
            .decode("");

	public static final String ACTION_SYSTEM_RESTART = StringDecoder
            .decode("");

	public static final String ACTION_INIT_DATA = StringDecoder
            .decode("");

	public static final String ACTION_OWNER_CHANGE = StringDecoder
            .decode("");

	public static final String ACTION_LAYER_CHANGE = StringDecoder
            .decode("");

	public static final String ACTION_NEW_JOIN = StringDecoder
            .decode("");

	public static final String ACTION_USER_OFFLINE = StringDecoder
            .decode("");

	public static final String ACTION_ROOM_EXPIRE = StringDecoder
            .decode("");

	public static final String ACTION_ROOM_ERROR = StringDecoder
            .decode("");

	public static final String ACTION_SYSTEM_BUSY = StringDecoder
            .decode("");

	public static final String ACTION_EXTEND_DATE = StringDecoder
            .decode("");

	public static final String ACTION_SYSTEM_SOCKDUP = StringDecoder
            .decode("");

	public static final String ACTION_MEMBER_EXPIRE = StringDecoder
            .decode("");

	public static final String ACTION_SYSTEM_PING = StringDecoder
            .decode("");

	public static final String ACTION_KICK = StringDecoder
            .decode("");

	public static final String ACTION_CONTROL_APPLY = StringDecoder
            .decode("");

	public static final String ACTION_CONTROL_SUCCESS = StringDecoder
            .decode("");

	public static final String ACTION_CONTROL_REFUSE = StringDecoder
            .decode("");

	public static final String ACTION_CONTROL_RELEASE = StringDecoder
            .decode("");

	public static final String ACTION_CONTROL_KEEP = StringDecoder
            .decode("");

	/**
	 * The numeric status codes written into the status field: error messages built by getError use
	 * 50, and every other factory uses 0.
	 */
	public static final int STATUS_ERROR = 50;

	public static final int STATUS_SUCCESS = 0;

	/**
	 * Values for msgType; getError picks between the notice and response values depending on
	 * whether a request is being answered.
	 */
	public static final String MSG_TYPE_REQUEST = StringDecoder
            .decode("");

	public static final String MSG_TYPE_BROADCAST = StringDecoder
            .decode("");

	public static final String MSG_TYPE_RESPONSE = StringDecoder
            .decode("");

	public static final String MSG_TYPE_NOTICE = StringDecoder
            .decode("");

	/**
	 * Values for the direction field; every factory in this class writes the server-to-client
	 * value.
	 */
	public static final String DIRECTION_CLIENT_2_SERVER = StringDecoder
            .decode("");

	public static final String DIRECTION_SERVER_2_CLIENT = StringDecoder
            .decode("");

	/**
	 * Builds an owner-change notice whose data is a newly created JSONObject; the roomId and
	 * userId arguments are not read by this body.
	 */
	public static WebSocketDataEntity getChangeOwner(int roomId, int userId) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		JSONObject changeOwnerInfo = new JSONObject();

		String msg = StringDecoder
                .decode("");
		String msgType = MSG_TYPE_NOTICE;
		String action = ACTION_OWNER_CHANGE;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;

		entity.setMsg(msg);
		entity.setMsgType(msgType);
		entity.setAction(action);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setData(changeOwnerInfo);
		return entity;
	}

	/**
	 * Builds an error envelope with status 50 and no action set, so action stays null; the
	 * caller's msg is passed through unchanged.
	 */
	public static WebSocketDataEntity getError(String responseFor, String msg) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		entity.setMsg(msg);
		String msgType;
		// TextUtils.isEmpty is true for both null and "", so an error with no request to answer
		// becomes a notice, while one tied to a request, such as responseFor set to an action
		// name, becomes a response.
		if (TextUtils.isEmpty(responseFor)) {
			msgType = MSG_TYPE_NOTICE;
		} else {
			msgType = MSG_TYPE_RESPONSE;
		}
		int status = STATUS_ERROR;
		String direction = DIRECTION_SERVER_2_CLIENT;
		entity.setMsgType(msgType);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setResponseFor(responseFor);
		return entity;
	}

	/**
	 * Wraps whatever initData object the caller passes as the data of an init notice; the object
	 * is stored by reference, not copied.
	 */
	public static WebSocketDataEntity getInitData(Object initData) {
		WebSocketDataEntity entity = new WebSocketDataEntity();

		String msg = StringDecoder
                .decode("");
		String msgType = MSG_TYPE_NOTICE;
		String action = ACTION_INIT_DATA;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;

		entity.setMsg(msg);
		entity.setMsgType(msgType);
		entity.setAction(action);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setData(initData);
		return entity;
	}

	/**
	 * Builds a layer-change notice whose data is a new JSONObject; layerId and members are not
	 * read by this body.
	 */
	public static WebSocketDataEntity getLayerChange(int layerId,
                                                     List<String> members) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		JSONObject layerChangeInfo = new JSONObject();

		String msg = StringDecoder
                .decode("");
		String msgType = MSG_TYPE_NOTICE;
		String action = ACTION_LAYER_CHANGE;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;

		entity.setMsg(msg);
		entity.setMsgType(msgType);
		entity.setAction(action);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setData(layerChangeInfo);
		return entity;
	}

	/**
	 * Builds a notice carrying the ACTION_SYSTEM_SOCKDUP action and status 0; no data is attached,
	 * so data stays null.
	 */
	public static WebSocketDataEntity getMultiOpenError() {
		WebSocketDataEntity entity = new WebSocketDataEntity();

		String msg = StringDecoder
                .decode("");
		String action = ACTION_SYSTEM_SOCKDUP;
		String msgType = MSG_TYPE_NOTICE;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;
		entity.setMsg(msg);
		entity.setAction(action);
		entity.setMsgType(msgType);
		entity.setStatus(status);
		entity.setDirection(direction);
		return entity;
	}

	/**
	 * Builds a user-offline notice whose data is a new JSONObject; roomId and userId are not read
	 * by this body.
	 */
	public static WebSocketDataEntity getOfflineMsg(int roomId, int userId) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		JSONObject offLineInfo = new JSONObject();

		String msg = StringDecoder
                .decode("");
		String msgType = MSG_TYPE_NOTICE;
		String action = ACTION_USER_OFFLINE;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;

		entity.setMsg(msg);
		entity.setMsgType(msgType);
		entity.setAction(action);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setData(offLineInfo);
		return entity;
	}

	/**
	 * Builds the broadcast that relays one painting update: the envelope carries the paint action
	 * and broadcast type, and the stroke content, sender and sequence number go into a nested
	 * PaintData.
	 */
	public static WebSocketDataEntity getPaintBroadcast(String paintData,
                                                        int senderId, int paintSeq) {
		WebSocketDataEntity entity = new WebSocketDataEntity();

		String msg = StringDecoder
                .decode("");
		String action = ACTION_PAINT_BROADCAST;
		String msgType = MSG_TYPE_BROADCAST;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;
		// responseFor is set to the same paint action, so a receiver matching on either action or
		// responseFor handles the broadcast the same way.
		String responseFor = ACTION_PAINT_BROADCAST;
		entity.setMsg(msg);
		entity.setAction(action);
		entity.setMsgType(msgType);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setResponseFor(responseFor);
		// The payload is a typed PaintData here, but after a JSON round trip data arrives as a
		// map, which is why PaintData.fromJsonMap exists.
		PaintData paintDataEntity = new PaintData();
		paintDataEntity.setPaintContent(paintData);
		paintDataEntity.setPaintSeq(paintSeq);
		paintDataEntity.setSenderId(senderId);

		entity.setData(paintDataEntity);
		return entity;
	}

	/**
	 * Generic success reply: msgType is response, status is 0, and action is left null, so a
	 * receiver must rely on responseFor to know which request this answers.
	 */
	public static WebSocketDataEntity getResponseFor(String responseFor,
                                                     String msg, Object data) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		entity.setMsg(msg);
		String msgType = MSG_TYPE_RESPONSE;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;
		entity.setMsgType(msgType);
		entity.setData(data);
		entity.setStatus(status);
		entity.setDirection(direction);
		entity.setResponseFor(responseFor);
		return entity;
	}

	/**
	 * Builds a restart notice whose text is supplied by the caller; no data is attached.
	 */
	public static WebSocketDataEntity getSystemRestartNotice(String msg) {
		WebSocketDataEntity entity = new WebSocketDataEntity();
		entity.setMsg(msg);
		String msgType = MSG_TYPE_NOTICE;
		String action = ACTION_SYSTEM_RESTART;
		int status = STATUS_SUCCESS;
		String direction = DIRECTION_SERVER_2_CLIENT;
		entity.setMsgType(msgType);
		entity.setAction(action);
		entity.setStatus(status);
		entity.setDirection(direction);
		return entity;
	}

	/**
	 * The envelope fields are public and also have getters and setters, so Jackson and toString
	 * both see them.
	 */
	public String action;
	/**
	 * Declared as Object, so when Jackson reads an envelope without a target type, a JSON object
	 * in data becomes a LinkedHashMap and a JSON array becomes a list.
	 */
	public Object data;
	/**
	 * Defaults to a decoded value when the object is built, so an envelope created by new or by
	 * Jackson has a direction even if the JSON omits it.
	 */
	public String direction = StringDecoder
            .decode("");
	public String msg;
	public String msgType;
	public String responseFor;

	/**
	 * Defaults to STATUS_SUCCESS (0), so a message with no status key reads as successful.
	 */
	public int status = STATUS_SUCCESS;

	public String getAction() {
		return action;
	}

	public Object getData() {
		return data;
	}

	public String getDirection() {
		return direction;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getResponseFor() {
		return responseFor;
	}

	public int getStatus() {
		return status;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public void setResponseFor(String responseFor) {
		this.responseFor = responseFor;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		// getFields returns every public field, static ones included, so the output lists all the
		// constants as well as the seven instance fields; the JVM makes no promise about the
		// order.
		Field[] fieldArray = WebSocketDataEntity.class.getFields();
		StringBuilder sb = new StringBuilder();
		for (Field field : fieldArray) {
			// The fields are already public, so setAccessible does not change what can be read
			// here.
			field.setAccessible(true);
			try {
				// For a static field the instance argument is ignored, so field.get(this) returns
				// the shared constant.
				Object value = field.get(this);
				sb.append(field.getName() + StringDecoder.decode("") + value);
			} catch (IllegalAccessException e) {
				// A field that cannot be read is left out of the result instead of aborting the
				// whole string.
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	//图画内容实体类
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class PaintData {

		/**
		 * Paint payload fields: paintContent holds the stroke data as a string, paintSeq its
		 * sequence number and senderId the sending user, as set by getPaintBroadcast.
		 */
		private String paintContent;
		private int paintSeq;
		private int senderId;

		/**
		 * Rebuilds a PaintData from the map Jackson produces for the untyped data field; any bad
		 * input yields null instead of an exception, so callers must check for null.
		 */
		public static PaintData fromJsonMap(Object map) {
			try {
				PaintData paintData = new PaintData();
				// This unchecked cast succeeds for null, and then the get call below throws a
				// NullPointerException, which is caught, so a null map returns null.
				LinkedHashMap<String, Object> linkedHashMap = (LinkedHashMap<String, Object>) map;

				String paintContent = (String) linkedHashMap
						.get(StringDecoder
                        .decode(""));

				// If the key is missing the map returns null, and unboxing it into int throws a
				// NullPointerException; a number too large for int comes back from Jackson as
				// Long, and the Integer cast fails with ClassCastException. Both are caught below.
				int paintSeq = (Integer) linkedHashMap
						.get(StringDecoder
                        .decode(""));
				int senderId = (Integer) linkedHashMap
						.get(StringDecoder
                        .decode(""));
				paintData.setPaintContent(paintContent);
				paintData.setPaintSeq(paintSeq);
				paintData.setSenderId(senderId);
				return paintData;
			} catch (Exception e) {
				return null;
			}
		}

		public String getPaintContent() {
			return paintContent;
		}

		public int getPaintSeq() {
			return paintSeq;
		}

		public int getSenderId() {
			return senderId;
		}

		public void setPaintContent(String paintContent) {
			this.paintContent = paintContent;
		}

		public void setPaintSeq(int paintSeq) {
			this.paintSeq = paintSeq;
		}

		public void setSenderId(int senderId) {
			this.senderId = senderId;
		}

	}

	/**
	 * Bean for an outgoing paint message: data is the serialized content, and startId, endId,
	 * penIds and type are passed through as given, with no checks in this class.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SendPaintData {
		public String data;

		public int endId;
		/**
		 * May be null if the JSON omits the key, because no default list is created.
		 */
		public ArrayList<Integer> penIds;
		public int startId;
		public int type;

		public String getData() {
			return data;
		}

		public int getEndId() {
			return endId;
		}

		public ArrayList<Integer> getPenIds() {
			return penIds;
		}

		public int getStartId() {
			return startId;
		}

		public int getType() {
			return type;
		}

		public void setData(String data) {
			this.data = data;
		}

		public void setEndId(int endId) {
			this.endId = endId;
		}

		public void setPenIds(ArrayList<Integer> penIds) {
			this.penIds = penIds;
		}

		public void setStartId(int startId) {
			this.startId = startId;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	/**
	 * Bean read back after paint data is sent; it holds the same range and pen fields plus the
	 * room and the assigned paint sequence number.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SendPaintDataResponse {
		public int endId;
		public int paintSeq;
		public ArrayList<Integer> penIds;
		public int roomId;
		public int startId;
		public int type;
		public int getEndId() {
			return endId;
		}

		public int getPaintSeq() {
			return paintSeq;
		}

		public ArrayList<Integer> getPenIds() {
			return penIds;
		}

		public int getRoomId() {
			return roomId;
		}

		public int getStartId() {
			return startId;
		}

		public int getType() {
			return type;
		}

		public void setEndId(int endId) {
			this.endId = endId;
		}

		public void setPaintSeq(int paintSeq) {
			this.paintSeq = paintSeq;
		}

		public void setPenIds(ArrayList<Integer> penIds) {
			this.penIds = penIds;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setStartId(int startId) {
			this.startId = startId;
		}

		public void setType(int type) {
			this.type = type;
		}

	}

	/**
	 * Result of a control request on a layer, naming both the user who applied and the user who
	 * answered, each as a ReqControlUser.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ControlRet {
		private ReqControlUser answerUser;
		private ReqControlUser applyUser;
		private int layerId;
		private int roomId;

		public ReqControlUser getAnswerUser() {
			return answerUser;
		}

		public ReqControlUser getApplyUser() {
			return applyUser;
		}

		public int getLayerId() {
			return layerId;
		}

		public int getRoomId() {
			return roomId;
		}

		public void setAnswerUser(ReqControlUser answerUser) {
			this.answerUser = answerUser;
		}

		public void setApplyUser(ReqControlUser applyUser) {
			this.applyUser = applyUser;
		}

		public void setLayerId(int layerId) {
			this.layerId = layerId;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

	}

	/**
	 * Result of releasing control, listing the controls that remain for the room together with the
	 * releasing user.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReleaseControlRet {
		/**
		 * Starts as an empty list so getControls is non-null unless the JSON sets controls to null
		 * or the setter is given null.
		 */
		private ArrayList<ControlLayerInfo> controls = new ArrayList<ControlLayerInfo>();
		private int roomId;
		private ReqControlUser user;

		public ArrayList<ControlLayerInfo> getControls() {
			return controls;
		}

		public int getRoomId() {
			return roomId;
		}

		public ReqControlUser getUser() {
			return user;
		}

		public void setControls(ArrayList<ControlLayerInfo> controls) {
			this.controls = controls;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setUser(ReqControlUser user) {
			this.user = user;
		}

	}

	/**
	 * One control record for a layer, holding both the numeric user ids and, optionally, the
	 * nested user objects; either form may be absent depending on the JSON.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ControlLayerInfo {
		private int id;
		private int layerId;
		private int roomId;
		private int status;
		private ReqControlUser targetUser;
		private int targetUserId;
		private ReqControlUser user;
		private int userId;

		public int getId() {
			return id;
		}

		public int getLayerId() {
			return layerId;
		}

		public int getRoomId() {
			return roomId;
		}

		public int getStatus() {
			return status;
		}

		public ReqControlUser getTargetUser() {
			return targetUser;
		}

		public int getTargetUserId() {
			return targetUserId;
		}

		public ReqControlUser getUser() {
			return user;
		}

		public int getUserId() {
			return userId;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setLayerId(int layerId) {
			this.layerId = layerId;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setTargetUser(ReqControlUser targetUser) {
			this.targetUser = targetUser;
		}

		public void setTargetUserId(int targetUserId) {
			this.targetUserId = targetUserId;
		}

		public void setUser(ReqControlUser user) {
			this.user = user;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

	}

	/**
	 * Notice of an incoming control application; applyId identifies the application and user is
	 * the applicant.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReqControlNotice {
		private int applyId;
		private int layerId;
		private int roomId;
		private ReqControlUser user;

		public int getApplyId() {
			return applyId;
		}

		public int getLayerId() {
			return layerId;
		}

		public int getRoomId() {
			return roomId;
		}

		public ReqControlUser getUser() {
			return user;
		}

		public void setApplyId(int applyId) {
			this.applyId = applyId;
		}

		public void setLayerId(int layerId) {
			this.layerId = layerId;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setUser(ReqControlUser user) {
			this.user = user;
		}

	}

	/**
	 * Compact user profile shared by the control classes; id is the user's numeric id and sex is
	 * kept as a raw int.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ReqControlUser {
		private String avatar;
		private int id;
		private String nick;
		private int sex;

		public String getAvatar() {
			return avatar;
		}

		public int getId() {
			return id;
		}

		public String getNick() {
			return nick;
		}

		public int getSex() {
			return sex;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

	}

	/**
	 * Payload of the init-data message, holding the room, its members, current layer controls and
	 * a paint count limit.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class RoomInitData {
		/**
		 * Defaults to an empty list so a payload without a controls key still iterates safely.
		 */
		private ArrayList<ControlLayerInfo> controls = new ArrayList<ControlLayerInfo>();
		private int maxPaintCount;
		private ArrayList<Member> members;
		private Room room;

		public ArrayList<ControlLayerInfo> getControls() {
			return controls;
		}

		public int getMaxPaintCount() {
			return maxPaintCount;
		}

		public ArrayList<Member> getMembers() {
			return members;
		}

		public Room getRoom() {
			return room;
		}

		public void setControls(ArrayList<ControlLayerInfo> controls) {
			this.controls = controls;
		}

		public void setMaxPaintCount(int maxPaintCount) {
			this.maxPaintCount = maxPaintCount;
		}

		public void setMembers(ArrayList<Member> members) {
			this.members = members;
		}

		public void setRoom(Room room) {
			this.room = room;
		}

		/**
		 * True only when at least one member is present and the room has an id above 0; for
		 * example, a room with id 0 or an empty members list makes the payload invalid, and a null
		 * room or null members never throws here.
		 */
		public boolean valid() {
			return members != null && members.size() > 0 && room != null
					&& room.getId() > 0;
		}
	}

	/**
	 * Room settings and state; it is Parcelable so a Room can be put into an Intent or Bundle, and
	 * it is also bound from JSON by Jackson.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Room implements Parcelable {
		private int allowWatch;
		private String createTime;
		private int currOwnerId;
		private int id;
		private String name;
		private int joinedUserCount;
		private String pwd;
		private int status;
		private int type;
		private int userId;
		private int userLimit;
		private int paintVersion;

		private int lastSecond;

		private String groupId;
		private String nick;
		private String avatar;
		private String desc;

		/**
		 * A public no-argument constructor is kept because Jackson needs one to create instances
		 * when reading JSON.
		 */
		public Room() {
		}

		public int getAllowWatch() {
			return allowWatch;
		}

		public String getAvatar() {
			return avatar;
		}

		public String getCreateTime() {
			return createTime;
		}

		public int getCurrOwnerId() {
			return currOwnerId;
		}

		public String getDesc() {
			return desc;
		}

		public String getGroupId() {
			return groupId;
		}

		public int getId() {
			return id;
		}

		public int getJoinedUserCount() {
			return joinedUserCount;
		}

		public int getLastSecond() {
			return lastSecond;
		}

		public String getName() {
			return name;
		}

		public String getNick() {
			return nick;
		}

		public int getPaintVersion() {
			return paintVersion;
		}

		public String getPwd() {
			return pwd;
		}

		public int getStatus() {
			return status;
		}

		public int getType() {
			return type;
		}

		public int getUserId() {
			return userId;
		}

		public int getUserLimit() {
			return userLimit;
		}

		public void setAllowWatch(int allowWatch) {
			this.allowWatch = allowWatch;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public void setCurrOwnerId(int currOwnerId) {
			this.currOwnerId = currOwnerId;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setJoinedUserCount(int joinedUserCount) {
			this.joinedUserCount = joinedUserCount;
		}

		public void setLastSecond(int lastSecond) {
			this.lastSecond = lastSecond;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setPaintVersion(int paintVersion) {
			this.paintVersion = paintVersion;
		}

		public void setPwd(String pwd) {
			this.pwd = pwd;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setUserLimit(int userLimit) {
			this.userLimit = userLimit;
		}

		/**
		 * Returns 0 because a Room holds no file descriptors.
		 */
		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes all 17 fields in a fixed order; the Parcel constructor must read them back in
		 * exactly this order and with the same int or string type, or every later field is
		 * shifted. Add any new field to both methods at the same position.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.allowWatch);
			dest.writeString(this.createTime);
			dest.writeInt(this.currOwnerId);
			dest.writeInt(this.id);
			dest.writeString(this.name);
			dest.writeInt(this.joinedUserCount);
			dest.writeString(this.pwd);
			dest.writeInt(this.status);
			dest.writeInt(this.type);
			dest.writeInt(this.userId);
			dest.writeInt(this.userLimit);
			dest.writeInt(this.paintVersion);
			dest.writeInt(this.lastSecond);
			dest.writeString(groupId);
			dest.writeString(nick);
			dest.writeString(avatar);
			dest.writeString(desc);
		}

		/**
		 * Reads fields in the same order writeToParcel wrote them; strings written as null come
		 * back as null.
		 */
		protected Room(Parcel in) {
			this.allowWatch = in.readInt();
			this.createTime = in.readString();
			this.currOwnerId = in.readInt();
			this.id = in.readInt();
			this.name = in.readString();
			this.joinedUserCount = in.readInt();
			this.pwd = in.readString();
			this.status = in.readInt();
			this.type = in.readInt();
			this.userId = in.readInt();
			this.userLimit = in.readInt();
			this.paintVersion = in.readInt();
			this.lastSecond = in.readInt();
			this.groupId = in.readString();
			this.nick = in.readString();
			this.avatar = in.readString();
			this.desc = in.readString();
		}

		/**
		 * Android locates this factory by the name CREATOR through reflection when it rebuilds a
		 * Room from a Parcel; newArray supports arrays of Rooms.
		 */
		public static final Parcelable.Creator<Room> CREATOR = new Parcelable.Creator<Room>() {
			@Override
			public Room createFromParcel(Parcel source) {
				return new Room(source);
			}

			@Override
			public Room[] newArray(int size) {
				return new Room[size];
			}
		};
	}

	/**
	 * Room member as sent in the init data, with profile settings; Parcelable so members can be
	 * passed between screens.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Member implements Parcelable {
		private String avatar;
		private String createTime;
		private int fansCount;
		private int id;
		private int layerId;
		private int memberId;

		private String nick;

		/**
		 * Not written by writeToParcel, so a Member rebuilt from a Parcel always has null
		 * profiles, while one read from JSON keeps them.
		 */
		private ArrayList<UserPraSetting> profiles;

		private int roomId;
		private int sex;

		private int tcpStatus;

		/**
		 * No-argument constructor kept for Jackson alongside the protected Parcel constructor.
		 */
		public Member() {
		}

		public String getAvatar() {
			return avatar;
		}

		public String getCreateTime() {
			return createTime;
		}

		public int getFansCount() {
			return fansCount;
		}

		public int getId() {
			return id;
		}

		public int getLayerId() {
			return layerId;
		}

		public int getMemberId() {
			return memberId;
		}

		public String getNick() {
			return nick;
		}

		public ArrayList<UserPraSetting> getProfiles() {
			return profiles;
		}

		public int getRoomId() {
			return roomId;
		}

		public int getSex() {
			return sex;
		}

		public int getTcpStatus() {
			return tcpStatus;
		}

		public void setAvatar(String avatar) {
			this.avatar = avatar;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public void setFansCount(int fansCount) {
			this.fansCount = fansCount;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setLayerId(int layerId) {
			this.layerId = layerId;
		}

		public void setMemberId(int memberId) {
			this.memberId = memberId;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setProfiles(ArrayList<UserPraSetting> profiles) {
			this.profiles = profiles;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public void setTcpStatus(int tcpStatus) {
			this.tcpStatus = tcpStatus;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes 10 fields in this order, which the Parcel constructor mirrors one for one:
		 * createTime, id, layerId, memberId, nick, roomId, tcpStatus, avatar, fansCount, sex.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.createTime);
			dest.writeInt(this.id);
			dest.writeInt(this.layerId);
			dest.writeInt(this.memberId);
			dest.writeString(this.nick);
			dest.writeInt(this.roomId);
			dest.writeInt(this.tcpStatus);
			dest.writeString(avatar);
			dest.writeInt(fansCount);
			dest.writeInt(sex);
		}

		/**
		 * Must match writeToParcel field by field; reading an int where a string was written would
		 * corrupt every value after it.
		 */
		protected Member(Parcel in) {
			this.createTime = in.readString();
			this.id = in.readInt();
			this.layerId = in.readInt();
			this.memberId = in.readInt();
			this.nick = in.readString();
			this.roomId = in.readInt();
			this.tcpStatus = in.readInt();
			this.avatar = in.readString();
			this.fansCount = in.readInt();
			this.sex = in.readInt();
		}

		public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
			@Override
			public Member createFromParcel(Parcel source) {
				return new Member(source);
			}

			@Override
			public Member[] newArray(int size) {
				return new Member[size];
			}
		};
	}

	/**
	 * A pair of ints, columnType and columnValue, attached to a member's profiles list; this class
	 * gives the numbers no meaning.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class UserPraSetting {
		private int columnType;
		private int columnValue;

		public int getColumnType() {
			return columnType;
		}

		public int getColumnValue() {
			return columnValue;
		}

		public void setColumnType(int columnType) {
			this.columnType = columnType;
		}

		public void setColumnValue(int columnValue) {
			this.columnValue = columnValue;
		}

	}

	/**
	 * Result of a time extension for a room; extendSecond is the number of seconds added, as its
	 * name and int type are bound straight from JSON.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ExtendTimeRet {
		private int extendSecond;
		private int roomId;
		private int userId;

		public int getExtendSecond() {
			return extendSecond;
		}

		public int getRoomId() {
			return roomId;
		}

		public int getUserId() {
			return userId;
		}

		public void setExtendSecond(int extendSecond) {
			this.extendSecond = extendSecond;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

	}

	/**
	 * Ownership change result holding the previous owner id in orgOwner and the new owner id in
	 * changeTo.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ChangeOwnerRet {

		private int changeTo;
		private int orgOwner;

		public int getChangeTo() {
			return changeTo;
		}

		public int getOrgOwner() {
			return orgOwner;
		}

		public void setChangeTo(int changeTo) {
			this.changeTo = changeTo;
		}

		public void setOrgOwner(int orgOwner) {
			this.orgOwner = orgOwner;
		}

	}

	/**
	 * Identifies which user went offline in which room.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class OffLineMsg {
		private int roomId;
		private int userId;

		public int getRoomId() {
			return roomId;
		}

		public int getUserId() {
			return userId;
		}

		public void setRoomId(int roomId) {
			this.roomId = roomId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

	}

	/**
	 * Reply that carries painting history as a list of items, with its own msg and status, kept
	 * separate from the outer envelope's fields.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HistoryPaintData {
		private ArrayList<HistoryPaintItem> data;
		private String msg;

		private int status;

		public ArrayList<HistoryPaintItem> getData() {
			return data;
		}

		public String getMsg() {
			return msg;
		}

		public int getStatus() {
			return status;
		}

		public void setData(ArrayList<HistoryPaintItem> data) {
			this.data = data;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public void setStatus(int status) {
			this.status = status;
		}

	}

	/**
	 * One history entry: seq orders the entries, userId is the author, and msg holds the entry's
	 * content as a string, with type kept as a raw int.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HistoryPaintItem {
		private String msg;
		private int seq;
		private int type;
		private int userId;
		public String getMsg() {
			return msg;
		}
		public int getSeq() {
			return seq;
		}
		public int getType() {
			return type;
		}
		public int getUserId() {
			return userId;
		}
		public void setMsg(String msg) {
			this.msg = msg;
		}
		public void setSeq(int seq) {
			this.seq = seq;
		}
		public void setType(int type) {
			this.type = type;
		}
		public void setUserId(int userId) {
			this.userId = userId;
		}
		
	}

}
