package protocol;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class Common {
    private Common() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {
            "\n\fcommon.proto\u0012\bprotocol*\u0088\t\n\u000eMessageC" +
            "ommand\u0012\r\n\tCMD_BEGIN\u0010\u0000\u0012\u0011\n\fCMD_IM_B" +
            "EGIN\u0010\u00e8\u0007\u0012\u0011\n\fCMD_AUTH_REQ\u0010\u00e9\u0007\u0012\u0011\n" +
            "\fCMD_AUTH_RSP\u0010\u00ea\u0007\u0012\u0016\n\u0011CMD_INFO_SYNC_REQ\u0010\u00eb\u0007\u0012" +
            "\u0015\n\u0010CMD_CONTACT_LIST\u0010\u00ec\u0007\u0012\u0019\n\u0014CMD_CO" +
            "NTACT_MSG_LIST\u0010\u00ed\u0007\u0012\u0013\n\u000eCMD_FRIEND_REQ\u0010\u00ee\u0007" +
            "\u0012\u0013\n\u000eCMD_FRIEND_RSP\u0010\u00ef\u0007\u0012\u0019\n\u0014CMD_FRIE" +
            "ND_ALLOW_REQ\u0010\u00f0\u0007\u0012\u0019\n\u0014CMD_FRIEND_ALLOW_RSP\u0010\u00f1\u0007" +
            "\u0012\u0018\n\u0013CMD_FRIEND_DENY_REQ\u0010\u00f2\u0007\u0012\u0018\n\u0013" +
            "CMD_FRIEND_DENY_RSP\u0010\u00f3\u0007\u0012\u0019\n\u0014CMD_FRIEND_BR" +
            "OKE_REQ\u0010\u00f4\u0007\u0012\u0019\n\u0014CMD_FRIEND_BROKE_RSP\u0010\u00f5\u0007\u0012" +
            "\u0012\n\rCMD_HEARTBEAT\u0010\u00f6\u0007\u0012\u0011\n\fCMD_ECHO_REQ\u0010\u00f7" +
            "\u0007\u0012\u0011\n\fCMD_ECHO_RSP\u0010\u00f8\u0007\u0012\u0011\n\fCMD_CHAT_RE" +
            "Q\u0010\u00f9\u0007\u0012\u0011\n\fCMD_CHAT_RSP\u0010\u00fa\u0007\u0012\u0016\n\u0011CM" +
            "D_CHAT_MSG_LIST\u0010\u00fb\u0007\u0012\u0019\n\u0014CMD_CREATE_GROUP_REQ" +
            "\u0010\u00fc\u0007\u0012\u0019\n\u0014CMD_CREATE_GROUP_RSP\u0010\u00fd\u0007\u0012\u0017\n\u0012C" +
            "MD_GROUP_JOIN_REQ\u0010\u00fe\u0007\u0012\u0017\n\u0012CMD_GROUP_JOIN_RSP" +
            "\u0010\u00ff\u0007\u0012\u001c\n\u0017CMD_GROUP_RM_MEMBER_REQ\u0010\u0080\b\u0012" +
            "\u001c\n\u0017CMD_GROUP_RM_MEMBER_RSP\u0010\u0081\b\u0012\u001d\n\u0018CMD" +
            "_GROUP_ADD_MEMBER_REQ\u0010\u0082\b\u0012\u001d\n\u0018CMD_GROUP_ADD_" +
            "MEMBER_RSP\u0010\u0083\b\u0012\u0016\n\u0011CMD_GROUP_DEL_REQ\u0010\u0084\b\u0012\u0016\n" +
            "\u0011CMD_GROUP_DEL_RSP\u0010\u0085\b\u0012\u0018\n\u0013CMD_GROUP_LEAVE" +
            "_REQ\u0010\u0086\b\u0012\u0018\n\u0013CMD_GROUP_LEAVE_RSP\u0010\u0087\b\u0012\u0011\n\f" +
            "CMD_SYS_PUSH\u0010\u0088\b\u0012\u0015\n\u0010CMD_FORCE_LOGOUT\u0010\u0089\b\u0012" +
            "\u001e\n\u0019CMD_MUTE_GROUP_MEMBER_REQ\u0010\u008a\b\u0012\u001e\n\u0019C" +
            "MD_MUTE_GROUP_MEMBER_RSP\u0010\u008b\b\u0012 \n\u001bCMD_JOIN_OFFICIA" +
            "L_GROUP_REQ\u0010\u008c\b\u0012 \n\u001bCMD_JOIN_OFFICIAL_GROU" +
            "P_RSP\u0010\u008d\b\u0012\u000f\n\nCMD_IM_END\u0010\u00cf\u000f\u0012\u0011\n\fCMD" +
            "_FS_BEGIN\u0010\u00d0\u000f\u0012\u0018\n\u0013CMD_FILE_UPLOAD_REQ\u0010\u00d1" +
            "\u000f\u0012\u0018\n\u0013CMD_FILE_UPLOAD_RES\u0010\u00d2\u000f\u0012\u001a\n\u0015CMD" +
            "_FILE_DOWNLOAD_REQ\u0010\u00d3\u000f\u0012\u001a\n\u0015CMD_FILE_DOWN" +
            "LOAD_RES\u0010\u00d4\u000f\u0012\u000f\n\nCMD_FS_ENE\u0010\u00c3\u0013\u0012\r\n\u0007C" +
            "MD_ENE\u0010\u009f\u009c\u0001*\"\n\u000eMessageEncrypt\u0012\u0010\n\fENCRYPT_N" +
            "ONE\u0010\u0000*,\n\u0003Sex\u0012\u000f\n\u000bSEX_UNKNOWN\u0010\u0000\u0012\b\n\u0004MAL" +
            "E\u0010\u0001\u0012\n\n\u0006FEMALE\u0010\u0002*f\n\u0011ForceLogoutReason\u0012\u0019\n\u0015" +
            "LOGOUT_REASON_UNKNOWN\u0010\u0000\u0012\u001b\n\u0017LOGOUT_REASON" +
            "_DUP_LOGIN\u0010\u0001\u0012\u0019\n\u0015LOGOUT_REASON_RELOGIN\u0010\u0002*\u00f2\u0002\n" +
            "\tErrorCode\u0012\r\n\tE_SUCCESS\u0010\u0000\u0012\u000f\n\u000bE_OTHER_ERR\u0010" +
            "\u0001\u0012\r\n\tE_UN_AUTH\u0010\u0002\u0012\u0014\n\u0010E_ALREADY_FRIEND" +
            "\u0010\u0003\u0012\u0010\n\fE_NOT_FRIEND\u0010\u0004\u0012\u0016\n\u0012E_ALRE" +
            "ADY_IN_GROUP\u0010\u0005\u0012\u0012\n\u000eE_NOT_IN_GROUP\u0010\u0006\u0012\u0013" +
            "\n\u000fE_UNEXIST_GROUP\u0010\u0007\u0012\u0012\n\u000eE_UNEXIST_USER" +
            "\u0010\b\u0012\u0013\n\u000fE_NO_PERMISSION\u0010\t\u0012\u0014\n\u0010E_IS_" +
            "GROUP_ADMIN\u0010\n\u0012\u0013\n\u000fE_INVALID_TOKEN\u0010\u000b\u0012\u0018" +
            "\n\u0014E_NOT_OFFICIAL_GROUP\u0010\f\u0012\r\n\tE_IS_MUTE\u0010" +
            "\r\u0012\u0017\n\u0013E_NO_OFFICIAL_GROUP\u0010\u000e\u0012\u0018\n\u0014E_GR" +
            "OUP_MEMBER_LIMIT\u0010\u000f\u0012\u001d\n\u0019E_OFFICIAL_GROUP_DUP" +
            "_JOIN\u0010\u0010b\u0006proto3"
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
            new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor
          .internalBuildGeneratedFileFrom(descriptorData,
            new Descriptors.FileDescriptor[] {
            }, assigner);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public enum MessageCommand
            implements ProtocolMessageEnum {
        CMD_BEGIN(0, 0),
        CMD_IM_BEGIN(1, 1000),
        CMD_AUTH_REQ(2, 1001),
        CMD_AUTH_RSP(3, 1002),
        CMD_INFO_SYNC_REQ(4, 1003),
        CMD_CONTACT_LIST(5, 1004),
        CMD_CONTACT_MSG_LIST(6, 1005),
        CMD_FRIEND_REQ(7, 1006),
        CMD_FRIEND_RSP(8, 1007),
        CMD_FRIEND_ALLOW_REQ(9, 1008),
        CMD_FRIEND_ALLOW_RSP(10, 1009),
        CMD_FRIEND_DENY_REQ(11, 1010),
        CMD_FRIEND_DENY_RSP(12, 1011),
        CMD_FRIEND_BROKE_REQ(13, 1012),
        CMD_FRIEND_BROKE_RSP(14, 1013),
        CMD_HEARTBEAT(15, 1014),
        CMD_ECHO_REQ(16, 1015),
        CMD_ECHO_RSP(17, 1016),
        CMD_CHAT_REQ(18, 1017),
        CMD_CHAT_RSP(19, 1018),
        CMD_CHAT_MSG_LIST(20, 1019),
        CMD_CREATE_GROUP_REQ(21, 1020),
        CMD_CREATE_GROUP_RSP(22, 1021),
        CMD_GROUP_JOIN_REQ(23, 1022),
        CMD_GROUP_JOIN_RSP(24, 1023),
        CMD_GROUP_RM_MEMBER_REQ(25, 1024),
        CMD_GROUP_RM_MEMBER_RSP(26, 1025),
        CMD_GROUP_ADD_MEMBER_REQ(27, 1026),
        CMD_GROUP_ADD_MEMBER_RSP(28, 1027),
        CMD_GROUP_DEL_REQ(29, 1028),
        CMD_GROUP_DEL_RSP(30, 1029),
        CMD_GROUP_LEAVE_REQ(31, 1030),
        CMD_GROUP_LEAVE_RSP(32, 1031),
        CMD_SYS_PUSH(33, 1032),
        CMD_FORCE_LOGOUT(34, 1033),
        CMD_MUTE_GROUP_MEMBER_REQ(35, 1034),
        CMD_MUTE_GROUP_MEMBER_RSP(36, 1035),
        CMD_JOIN_OFFICIAL_GROUP_REQ(37, 1036),
        CMD_JOIN_OFFICIAL_GROUP_RSP(38, 1037),
        CMD_IM_END(39, 1999),
        CMD_FS_BEGIN(40, 2000),
        CMD_FILE_UPLOAD_REQ(41, 2001),
        CMD_FILE_UPLOAD_RES(42, 2002),
        CMD_FILE_DOWNLOAD_REQ(43, 2003),
        CMD_FILE_DOWNLOAD_RES(44, 2004),
        CMD_FS_ENE(45, 2499),
        CMD_ENE(46, 19999),
        UNRECOGNIZED(-1, -1);

        public final int getNumber() {
            if (index == -1) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return value;
        }

        public static MessageCommand valueOf(int value) {
            switch (value) {
            case 0: return CMD_BEGIN;
            case 1000: return CMD_IM_BEGIN;
            case 1001: return CMD_AUTH_REQ;
            case 1002: return CMD_AUTH_RSP;
            case 1003: return CMD_INFO_SYNC_REQ;
            case 1004: return CMD_CONTACT_LIST;
            case 1005: return CMD_CONTACT_MSG_LIST;
            case 1006: return CMD_FRIEND_REQ;
            case 1007: return CMD_FRIEND_RSP;
            case 1008: return CMD_FRIEND_ALLOW_REQ;
            case 1009: return CMD_FRIEND_ALLOW_RSP;
            case 1010: return CMD_FRIEND_DENY_REQ;
            case 1011: return CMD_FRIEND_DENY_RSP;
            case 1012: return CMD_FRIEND_BROKE_REQ;
            case 1013: return CMD_FRIEND_BROKE_RSP;
            case 1014: return CMD_HEARTBEAT;
            case 1015: return CMD_ECHO_REQ;
            case 1016: return CMD_ECHO_RSP;
            case 1017: return CMD_CHAT_REQ;
            case 1018: return CMD_CHAT_RSP;
            case 1019: return CMD_CHAT_MSG_LIST;
            case 1020: return CMD_CREATE_GROUP_REQ;
            case 1021: return CMD_CREATE_GROUP_RSP;
            case 1022: return CMD_GROUP_JOIN_REQ;
            case 1023: return CMD_GROUP_JOIN_RSP;
            case 1024: return CMD_GROUP_RM_MEMBER_REQ;
            case 1025: return CMD_GROUP_RM_MEMBER_RSP;
            case 1026: return CMD_GROUP_ADD_MEMBER_REQ;
            case 1027: return CMD_GROUP_ADD_MEMBER_RSP;
            case 1028: return CMD_GROUP_DEL_REQ;
            case 1029: return CMD_GROUP_DEL_RSP;
            case 1030: return CMD_GROUP_LEAVE_REQ;
            case 1031: return CMD_GROUP_LEAVE_RSP;
            case 1032: return CMD_SYS_PUSH;
            case 1033: return CMD_FORCE_LOGOUT;
            case 1034: return CMD_MUTE_GROUP_MEMBER_REQ;
            case 1035: return CMD_MUTE_GROUP_MEMBER_RSP;
            case 1036: return CMD_JOIN_OFFICIAL_GROUP_REQ;
            case 1037: return CMD_JOIN_OFFICIAL_GROUP_RSP;
            case 1999: return CMD_IM_END;
            case 2000: return CMD_FS_BEGIN;
            case 2001: return CMD_FILE_UPLOAD_REQ;
            case 2002: return CMD_FILE_UPLOAD_RES;
            case 2003: return CMD_FILE_DOWNLOAD_REQ;
            case 2004: return CMD_FILE_DOWNLOAD_RES;
            case 2499: return CMD_FS_ENE;
            case 19999: return CMD_ENE;
            default: return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<MessageCommand>
            internalGetValueMap() {
            return internalValueMap;
        }
        private static com.google.protobuf.Internal.EnumLiteMap<MessageCommand>
            internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<MessageCommand>() {
                public MessageCommand findValueByNumber(int number) {
                  return MessageCommand.valueOf(number);
                }
              };

        public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
            getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
            getDescriptor() {
            return protocol.Common.getDescriptor().getEnumTypes().get(0);
        }

        private static final MessageCommand[] VALUES = values();

        public static MessageCommand valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        /**
         * <code>CMD_BEGIN = 0;</code>
         */
        public static final int CMD_BEGIN_VALUE = 0;

        /**
         * <code>CMD_IM_BEGIN = 1000;</code>
         */
        public static final int CMD_IM_BEGIN_VALUE = 1000;

        /**
         * <code>CMD_AUTH_REQ = 1001;</code>
         */
        public static final int CMD_AUTH_REQ_VALUE = 1001;

        /**
         * <code>CMD_AUTH_RSP = 1002;</code>
         */
        public static final int CMD_AUTH_RSP_VALUE = 1002;

        /**
         * <code>CMD_INFO_SYNC_REQ = 1003;</code>
         */
        public static final int CMD_INFO_SYNC_REQ_VALUE = 1003;

        /**
         * <code>CMD_CONTACT_LIST = 1004;</code>
         */
        public static final int CMD_CONTACT_LIST_VALUE = 1004;

        /**
         * <code>CMD_CONTACT_MSG_LIST = 1005;</code>
         */
        public static final int CMD_CONTACT_MSG_LIST_VALUE = 1005;

        /**
         * <code>CMD_FRIEND_REQ = 1006;</code>
         */
        public static final int CMD_FRIEND_REQ_VALUE = 1006;

        /**
         * <code>CMD_FRIEND_RSP = 1007;</code>
         */
        public static final int CMD_FRIEND_RSP_VALUE = 1007;

        /**
         * <code>CMD_FRIEND_ALLOW_REQ = 1008;</code>
         */
        public static final int CMD_FRIEND_ALLOW_REQ_VALUE = 1008;

        /**
         * <code>CMD_FRIEND_ALLOW_RSP = 1009;</code>
         */
        public static final int CMD_FRIEND_ALLOW_RSP_VALUE = 1009;

        /**
         * <code>CMD_FRIEND_DENY_REQ = 1010;</code>
         */
        public static final int CMD_FRIEND_DENY_REQ_VALUE = 1010;

        /**
         * <code>CMD_FRIEND_DENY_RSP = 1011;</code>
         */
        public static final int CMD_FRIEND_DENY_RSP_VALUE = 1011;

        /**
         * <code>CMD_FRIEND_BROKE_REQ = 1012;</code>
         */
        public static final int CMD_FRIEND_BROKE_REQ_VALUE = 1012;

        /**
         * <code>CMD_FRIEND_BROKE_RSP = 1013;</code>
         */
        public static final int CMD_FRIEND_BROKE_RSP_VALUE = 1013;

        /**
         * <code>CMD_HEARTBEAT = 1014;</code>
         */
        public static final int CMD_HEARTBEAT_VALUE = 1014;

        /**
         * <code>CMD_ECHO_REQ = 1015;</code>
         */
        public static final int CMD_ECHO_REQ_VALUE = 1015;

        /**
         * <code>CMD_ECHO_RSP = 1016;</code>
         */
        public static final int CMD_ECHO_RSP_VALUE = 1016;

        /**
         * <code>CMD_CHAT_REQ = 1017;</code>
         */
        public static final int CMD_CHAT_REQ_VALUE = 1017;

        /**
         * <code>CMD_CHAT_RSP = 1018;</code>
         */
        public static final int CMD_CHAT_RSP_VALUE = 1018;

        /**
         * <code>CMD_CHAT_MSG_LIST = 1019;</code>
         */
        public static final int CMD_CHAT_MSG_LIST_VALUE = 1019;

        /**
         * <code>CMD_CREATE_GROUP_REQ = 1020;</code>
         */
        public static final int CMD_CREATE_GROUP_REQ_VALUE = 1020;

        /**
         * <code>CMD_CREATE_GROUP_RSP = 1021;</code>
         */
        public static final int CMD_CREATE_GROUP_RSP_VALUE = 1021;

        /**
         * <code>CMD_GROUP_JOIN_REQ = 1022;</code>
         */
        public static final int CMD_GROUP_JOIN_REQ_VALUE = 1022;

        /**
         * <code>CMD_GROUP_JOIN_RSP = 1023;</code>
         */
        public static final int CMD_GROUP_JOIN_RSP_VALUE = 1023;

        /**
         * <code>CMD_GROUP_RM_MEMBER_REQ = 1024;</code>
         */
        public static final int CMD_GROUP_RM_MEMBER_REQ_VALUE = 1024;

        /**
         * <code>CMD_GROUP_RM_MEMBER_RSP = 1025;</code>
         */
        public static final int CMD_GROUP_RM_MEMBER_RSP_VALUE = 1025;

        /**
         * <code>CMD_GROUP_ADD_MEMBER_REQ = 1026;</code>
         */
        public static final int CMD_GROUP_ADD_MEMBER_REQ_VALUE = 1026;

        /**
         * <code>CMD_GROUP_ADD_MEMBER_RSP = 1027;</code>
         */
        public static final int CMD_GROUP_ADD_MEMBER_RSP_VALUE = 1027;

        /**
         * <code>CMD_GROUP_DEL_REQ = 1028;</code>
         */
        public static final int CMD_GROUP_DEL_REQ_VALUE = 1028;

        /**
         * <code>CMD_GROUP_DEL_RSP = 1029;</code>
         */
        public static final int CMD_GROUP_DEL_RSP_VALUE = 1029;

        /**
         * <code>CMD_GROUP_LEAVE_REQ = 1030;</code>
         */
        public static final int CMD_GROUP_LEAVE_REQ_VALUE = 1030;

        /**
         * <code>CMD_GROUP_LEAVE_RSP = 1031;</code>
         */
        public static final int CMD_GROUP_LEAVE_RSP_VALUE = 1031;

        /**
         * <code>CMD_SYS_PUSH = 1032;</code>
         */
        public static final int CMD_SYS_PUSH_VALUE = 1032;

        /**
         * <code>CMD_FORCE_LOGOUT = 1033;</code>
         */
        public static final int CMD_FORCE_LOGOUT_VALUE = 1033;

        /**
         * <code>CMD_MUTE_GROUP_MEMBER_REQ = 1034;</code>
         */
        public static final int CMD_MUTE_GROUP_MEMBER_REQ_VALUE = 1034;

        /**
         * <code>CMD_MUTE_GROUP_MEMBER_RSP = 1035;</code>
         */
        public static final int CMD_MUTE_GROUP_MEMBER_RSP_VALUE = 1035;

        /**
         * <code>CMD_JOIN_OFFICIAL_GROUP_REQ = 1036;</code>
         */
        public static final int CMD_JOIN_OFFICIAL_GROUP_REQ_VALUE = 1036;

        /**
         * <code>CMD_JOIN_OFFICIAL_GROUP_RSP = 1037;</code>
         */
        public static final int CMD_JOIN_OFFICIAL_GROUP_RSP_VALUE = 1037;

        public static final int CMD_IM_END_VALUE = 1999;

        /**
         * <code>CMD_FS_BEGIN = 2000;</code>
         */
        public static final int CMD_FS_BEGIN_VALUE = 2000;

        /**
         * <code>CMD_FILE_UPLOAD_REQ = 2001;</code>
         */
        public static final int CMD_FILE_UPLOAD_REQ_VALUE = 2001;

        /**
         * <code>CMD_FILE_UPLOAD_RES = 2002;</code>
         */
        public static final int CMD_FILE_UPLOAD_RES_VALUE = 2002;

        /**
         * <code>CMD_FILE_DOWNLOAD_REQ = 2003;</code>
         */
        public static final int CMD_FILE_DOWNLOAD_REQ_VALUE = 2003;

        /**
         * <code>CMD_FILE_DOWNLOAD_RES = 2004;</code>
         */
        public static final int CMD_FILE_DOWNLOAD_RES_VALUE = 2004;

        public static final int CMD_FS_ENE_VALUE = 2499;

        /**
         * <code>CMD_ENE = 19999;</code>
         */
        public static final int CMD_ENE_VALUE = 19999;

        private final int index;
        private final int value;

        private MessageCommand(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Protobuf enum {@code protocol.MessageEncrypt}
     */
    public enum MessageEncrypt
            implements ProtocolMessageEnum {
        /**
         * <code>ENCRYPT_NONE = 0;</code>
         */
        ENCRYPT_NONE(0, 0),
        UNRECOGNIZED(-1, -1);

        public static final int ENCRYPT_NONE_VALUE = 0;

        public final int getNumber() {
            if (index == -1) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return value;
        }

        public static MessageEncrypt valueOf(int value) {
            switch (value) {
            case 0: return ENCRYPT_NONE;
            default: return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<MessageEncrypt>
            internalGetValueMap() {
            return internalValueMap;
        }
        private static com.google.protobuf.Internal.EnumLiteMap<MessageEncrypt>
            internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<MessageEncrypt>() {
                public MessageEncrypt findValueByNumber(int number) {
                  return MessageEncrypt.valueOf(number);
                }
              };

        public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
            getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
            getDescriptor() {
            return protocol.Common.getDescriptor().getEnumTypes().get(1);
        }

        private static final MessageEncrypt[] VALUES = values();

        public static MessageEncrypt valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private MessageEncrypt(int index, int value) {
            this.index = index;
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:protocol.MessageEncrypt)
    }

    /**
     * Protobuf enum {@code protocol.Sex}
     */
    public enum Sex
            implements ProtocolMessageEnum {
        /**
         * <code>SEX_UNKNOWN = 0;</code>
         */
        SEX_UNKNOWN(0, 0),
        /**
         * <code>MALE = 1;</code>
         */
        MALE(1, 1),
        /**
         * <code>FEMALE = 2;</code>
         */
        FEMALE(2, 2),
        UNRECOGNIZED(-1, -1);

        public static final int FEMALE_VALUE = 2;
        public static final int MALE_VALUE = 1;
        public static final int SEX_UNKNOWN_VALUE = 0;

        public final int getNumber() {
            if (index == -1) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return value;
        }

        public static Sex valueOf(int value) {
            switch (value) {
            case 0: return SEX_UNKNOWN;
            case 1: return MALE;
            case 2: return FEMALE;
            default: return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<Sex>
            internalGetValueMap() {
            return internalValueMap;
        }
        private static com.google.protobuf.Internal.EnumLiteMap<Sex>
            internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<Sex>() {
                public Sex findValueByNumber(int number) {
                  return Sex.valueOf(number);
                }
              };

        public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
            getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
            getDescriptor() {
            return protocol.Common.getDescriptor().getEnumTypes().get(2);
        }

        private static final Sex[] VALUES = values();

        public static Sex valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private Sex(int index, int value) {
            this.index = index;
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:protocol.Sex)
    }

    /**
     * Protobuf enum {@code protocol.ForceLogoutReason}
     */
    public enum ForceLogoutReason
            implements ProtocolMessageEnum {
        /**
         * <code>LOGOUT_REASON_UNKNOWN = 0;</code>
         */
        LOGOUT_REASON_UNKNOWN(0, 0),
        /**
         * <code>LOGOUT_REASON_DUP_LOGIN = 1;</code>
         */
        LOGOUT_REASON_DUP_LOGIN(1, 1),
        /**
         * <code>LOGOUT_REASON_RELOGIN = 2;</code>
         */
        LOGOUT_REASON_RELOGIN(2, 2),
        UNRECOGNIZED(-1, -1);

        public static final int LOGOUT_REASON_DUP_LOGIN_VALUE = 1;
        public static final int LOGOUT_REASON_RELOGIN_VALUE = 2;
        public static final int LOGOUT_REASON_UNKNOWN_VALUE = 0;

        public final int getNumber() {
            if (index == -1) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return value;
        }

        public static ForceLogoutReason valueOf(int value) {
            switch (value) {
            case 0: return LOGOUT_REASON_UNKNOWN;
            case 1: return LOGOUT_REASON_DUP_LOGIN;
            case 2: return LOGOUT_REASON_RELOGIN;
            default: return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<ForceLogoutReason>
            internalGetValueMap() {
            return internalValueMap;
        }
        private static com.google.protobuf.Internal.EnumLiteMap<ForceLogoutReason>
            internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<ForceLogoutReason>() {
                public ForceLogoutReason findValueByNumber(int number) {
                  return ForceLogoutReason.valueOf(number);
                }
              };

        public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
            getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
            getDescriptor() {
            return protocol.Common.getDescriptor().getEnumTypes().get(3);
        }

        private static final ForceLogoutReason[] VALUES = values();

        public static ForceLogoutReason valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private ForceLogoutReason(int index, int value) {
            this.index = index;
            this.value = value;
        }

    }

    /**
     * Protobuf enum {@code protocol.ErrorCode}
     */
    public enum ErrorCode
            implements ProtocolMessageEnum {
        /**
         * <code>E_SUCCESS = 0;</code>
         */
        E_SUCCESS(0, 0),
        /**
         * <code>E_OTHER_ERR = 1;</code>
         */
        E_OTHER_ERR(1, 1),
        /**
         * <code>E_UN_AUTH = 2;</code>
         */
        E_UN_AUTH(2, 2),
        /**
         * <code>E_ALREADY_FRIEND = 3;</code>
         */
        E_ALREADY_FRIEND(3, 3),
        /**
         * <code>E_NOT_FRIEND = 4;</code>
         */
        E_NOT_FRIEND(4, 4),
        /**
         * <code>E_ALREADY_IN_GROUP = 5;</code>
         */
        E_ALREADY_IN_GROUP(5, 5),
        /**
         * <code>E_NOT_IN_GROUP = 6;</code>
         */
        E_NOT_IN_GROUP(6, 6),
        /**
         * <code>E_UNEXIST_GROUP = 7;</code>
         */
        E_UNEXIST_GROUP(7, 7),
        /**
         * <code>E_UNEXIST_USER = 8;</code>
         */
        E_UNEXIST_USER(8, 8),
        /**
         * <code>E_NO_PERMISSION = 9;</code>
         */
        E_NO_PERMISSION(9, 9),
        /**
         * <code>E_IS_GROUP_ADMIN = 10;</code>
         */
        E_IS_GROUP_ADMIN(10, 10),
        /**
         * <code>E_INVALID_TOKEN = 11;</code>
         */
        E_INVALID_TOKEN(11, 11),
        /**
         * <code>E_NOT_OFFICIAL_GROUP = 12;</code>
         */
        E_NOT_OFFICIAL_GROUP(12, 12),
        /**
         * <code>E_IS_MUTE = 13;</code>
         */
        E_IS_MUTE(13, 13),
        /**
         * <code>E_NO_OFFICIAL_GROUP = 14;</code>
         */
        E_NO_OFFICIAL_GROUP(14, 14),
        /**
         * <code>E_GROUP_MEMBER_LIMIT = 15;</code>
         */
        E_GROUP_MEMBER_LIMIT(15, 15),
        /**
         * <code>E_OFFICIAL_GROUP_DUP_JOIN = 16;</code>
         */
        E_OFFICIAL_GROUP_DUP_JOIN(16, 16),
        UNRECOGNIZED(-1, -1);

        public static final int E_ALREADY_FRIEND_VALUE = 3;
        public static final int E_ALREADY_IN_GROUP_VALUE = 5;
        public static final int E_GROUP_MEMBER_LIMIT_VALUE = 15;
        public static final int E_INVALID_TOKEN_VALUE = 11;
        public static final int E_IS_GROUP_ADMIN_VALUE = 10;
        public static final int E_IS_MUTE_VALUE = 13;
        public static final int E_NOT_FRIEND_VALUE = 4;
        public static final int E_NOT_IN_GROUP_VALUE = 6;
        public static final int E_NOT_OFFICIAL_GROUP_VALUE = 12;
        public static final int E_NO_OFFICIAL_GROUP_VALUE = 14;
        public static final int E_NO_PERMISSION_VALUE = 9;
        public static final int E_OFFICIAL_GROUP_DUP_JOIN_VALUE = 16;
        public static final int E_OTHER_ERR_VALUE = 1;
        public static final int E_SUCCESS_VALUE = 0;
        public static final int E_UNEXIST_GROUP_VALUE = 7;
        public static final int E_UNEXIST_USER_VALUE = 8;
        public static final int E_UN_AUTH_VALUE = 2;

        public final int getNumber() {
            if (index == -1) {
                throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
            }
            return value;
        }

        public static ErrorCode valueOf(int value) {
            switch (value) {
            case 0: return E_SUCCESS;
            case 1: return E_OTHER_ERR;
            case 2: return E_UN_AUTH;
            case 3: return E_ALREADY_FRIEND;
            case 4: return E_NOT_FRIEND;
            case 5: return E_ALREADY_IN_GROUP;
            case 6: return E_NOT_IN_GROUP;
            case 7: return E_UNEXIST_GROUP;
            case 8: return E_UNEXIST_USER;
            case 9: return E_NO_PERMISSION;
            case 10: return E_IS_GROUP_ADMIN;
            case 11: return E_INVALID_TOKEN;
            case 12: return E_NOT_OFFICIAL_GROUP;
            case 13: return E_IS_MUTE;
            case 14: return E_NO_OFFICIAL_GROUP;
            case 15: return E_GROUP_MEMBER_LIMIT;
            case 16: return E_OFFICIAL_GROUP_DUP_JOIN;
            default: return null;
            }
        }

        public static com.google.protobuf.Internal.EnumLiteMap<ErrorCode>
            internalGetValueMap() {
            return internalValueMap;
        }
        private static com.google.protobuf.Internal.EnumLiteMap<ErrorCode>
            internalValueMap =
              new com.google.protobuf.Internal.EnumLiteMap<ErrorCode>() {
                public ErrorCode findValueByNumber(int number) {
                  return ErrorCode.valueOf(number);
                }
              };

        public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
            return getDescriptor().getValues().get(index);
        }
        public final Descriptors.EnumDescriptor
            getDescriptorForType() {
            return getDescriptor();
        }
        public static final Descriptors.EnumDescriptor
            getDescriptor() {
            return protocol.Common.getDescriptor().getEnumTypes().get(4);
        }

        private static final ErrorCode[] VALUES = values();

        public static ErrorCode valueOf(
                Descriptors.EnumValueDescriptor desc) {
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                    "EnumValueDescriptor is not for this type.");
            }
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int index;
        private final int value;

        private ErrorCode(int index, int value) {
            this.index = index;
            this.value = value;
        }
    }

    // @@protoc_insertion_point(outer_class_scope)
}
