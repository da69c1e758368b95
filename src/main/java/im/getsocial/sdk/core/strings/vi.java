/*
 * Supplies the Vietnamese text for the SDK's user interface. The constructor assigns translated
 * values to fields inherited from LanguageStrings, so a vi instance can be used wherever a
 * LanguageStrings is expected. Format specifiers and bracketed tokens are kept untranslated inside
 * the Vietnamese text.
 */
package im.getsocial.sdk.core.strings;

public class vi extends LanguageStrings {
    /**
     * All assignments happen here, so each new instance gets these values. Any inherited field not
     * assigned below keeps the value LanguageStrings gives it.
     */
    public vi() {
        PostButton = "Đăng";
        SendButton = "Gửi";
        SaveButton = "Lưu";
        ConnectionLostTitle = "Mất Kết nối";
        ConnectionLostMessage = "Ồ ô! Có vẻ kết nối internet của bạn bị mất. Vui lòng kết nối lại.";
        NoInternetConnection = "Không có kết nối Internet";
        LeaveButton = "Thoát";
        CopyContentTitle = "Tùy chọn nhắn tin";
        PullDownToRefresh = "Kéo xuống để làm mới";
        PullUpToLoadMore = "Kéo lên để tải thêm";
        ReleaseToRefresh = "Thả để làm mới";
        ReleaseToLoadMore = "Thả để tải thêm";
        ErrorAlertMessage = "Đã xảy ra lỗi. Vui lòng thử lại!";
        InviteFriends = "Mời bạn bè";
        NoFriendsPlaceholderTitle = "Kết nối với bạn bè";
        NoFriendsPlaceholderMessage = "Có trải nghiệm xã hội trọn vẹn và mời bạn bè";
        TimestampJustNow = "luôn & ngay";
        // These use the %1.0f specifier, which rounds a floating value to no decimals before the
        // unit letter; formatting 42.6 with TimestampSeconds gives "43s".
        TimestampSeconds = "%1.0fs";
        TimestampMinutes = "%1.0fm";
        TimestampHours = "%1.0fh";
        TimestampDays = "%1.0fd";
        TimestampWeeks = "%1.0fw";
        TimestampYesterday = "Hôm qua";
        ActivityTitle = "Hoạt động";
        ActivityPostPlaceholder = "Có chuyện gì thế?";
        ActivityAllNoActivitiesPlaceholderTitle = "Không có hoạt động";
        ActivityAllNoActivitiesPlaceholderMessage = "Chưa có hoạt động nào tại đây. Sao bạn không bắt đầu một hoạt động nào đó?";
        // The plural and singular forms both take an integer through %d; a count of 3 with this
        // one gives "3 các hoạt động mới".
        ActivityMoreActivityButton = "%d các hoạt động mới";
        ActivityOneMoreActivityButton = "%d hoạt động mới";
        ViewCommentsLink = "bình luận";
        ViewCommentLink = "bình luận";
        CommentsTitle = "bình luận";
        CommentsPostPlaceholder = "Để lại bình luận";
        CommentsMoreCommentsButton = "Xem bình luận cũ";

        // %d takes the like count here, so 12 gives "12 lượt thích".
        LikesTitle = "%d lượt thích";
        ViewLikesLink = "lượt thích";
        ViewLikeLink = "như";

        ProfileSendChatMessageButton = "Bắt đầu trò chuyện";

        NotificationTitle = "Thông báo";
        // The bracketed display-name token and the double asterisks around it stay verbatim in
        // each notification string; only the text around them is translated.
        NotificationCommentedOnActivity = "**[OTHER_USER_DISPLAY_NAME]** đã bình luận về hoạt động của bạn, hãy trả lời...";
        NotificationLikedActivity = "**[OTHER_USER_DISPLAY_NAME]** đã thích hoạt động của bạn, ôi trời!";
        NotificationLikedComment = "**[OTHER_USER_DISPLAY_NAME]** đã thích bình luận của bạn, giỏi lắm.";
        NotificationFollowUser = "**[OTHER_USER_DISPLAY_NAME]** đang theo dõi bạn, bạn rất được yêu thích!";
        NotificationPlaceholderTitle = "Không có thông báo?";
        NotificationPlaceholderMessage = "Không ai thích hoặc bình luận về hoạt động của bạn. Vì vậy, hãy bắt đầu và làm một gì đó!";
        NotificationPlaceholderButton = "Đăng hoạt động";

        ChatListTitle = "Trò chuyện";
        ChatListPlaceholderTitle = "Xin chào!";
        ChatListPlaceholderMessage = "Bạn không có cuộc trò chuyện nào. Coi nào, hãy tỏ ra gần gũi!";
        ChatListInviteFriendsPlaceholderMessage = "Mời bạn bè để bắt đầu trò chuyện!";
        ChatInputFieldPlaceholder = "Hãy nói gì đó!";
        ChatListBlockUser = "Chặn";
        ChatViewTimestampYesterday = "hôm qua";
        ChatViewMessageFailure = "Tin nhắn của bạn không gửi đi được. Vui lòng thử lại sau.";
        ChatLogInFailure = "Tính năng trò chuyện hiện không sẵn sàng";
        ChatListCreateGroup = "Tạo nhóm mới";
        GroupChatCreateNoFollowingsAlertMessage = "Bạn cần theo dõi một số người dùng để tạo cuộc trò chuyện nhóm.";
        GroupChatRemoveUser = "Xóa";
        GroupChatAddParticipants = "Thêm người tham gia";
        GroupNameHint = "Nhập tên nhóm";
        CreateGroupTitle = "Tạo Nhóm";
        EditGroupTitle = "Chỉnh sửa Nhóm";
        GroupChatNoName = "Vui lòng nhập tên nhóm";
        GroupChatNoParticipants = "Một nhóm cần ít nhất 2 người tham gia";
        ChatUploadImageFail = "Không gửi được. Chạm để thử lại.";
        ChatListImageText = "Ảnh";
        ChatMessageUpdateGame = "Bạn của bạn cần phải cập nhật ứng dụng để trò chuyện.";
        ChatMessageUpdateYou = "Cập nhật ứng dụng để bắt đầu trò chuyện!";

        NewChatToolTip = "Bắt đầu trò chuyện!";

        CopyLink = "Sao chép Đường dẫn";

        // [APP_NAME] and [APP_INVITE_URL] keep their English bracket form, so anything that
        // replaces them by exact text works the same for this language.
        InviteByMessageMessage = "Tham gia với tôi trên [APP_NAME], rất tuyệt! [APP_INVITE_URL]";
        InviteByEmailSubject = "Tham gia với tôi trên [APP_NAME]";

        PresenceOnline = "Trực tuyến";
        PresenceOffline = "Ngắt mạng";

        // The message starts with two Unicode escape sequences rather than literal characters.
        UnsupportedMessageType = "\u26a0\ufe0f Vui lòng cập nhật ứng dụng để xem tin nhắn này.";
    }
}
