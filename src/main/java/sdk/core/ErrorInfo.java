/*
 * Describes an error by its message, and defines two code sets: a broad category and a detailed
 * code. Each ErrorCode keeps its integer. getCode returns that integer and fromCode turns it back
 * into a constant, so a code can travel as a plain number and be restored later.
 */
package sdk.core;

public interface ErrorInfo {
    String getMessage();

    /**
     * Coarse grouping of errors, from OK through SDK, HTTP and backend failures.
     */
    enum ErrorCategory {
        OK(0),
        /**
         * Internal SDK error
         */
        SDK_ERROR(1),
        /**
         * Error on interaction with the backend.
         */
        HTTP_ERROR(2),
        /**
         * Backend error.
         */
        BACKEND_ERROR(3);

        private ErrorCategory(int value) {
        }
    }

    /**
     * Detailed SDK error code
     */
    enum ErrorCode {
        OK(0),
        GENERAL_ERROR(1),
        /**
         * Wrong parameter passed to SDK
         */
        WRONG_PARAMETER(2),
        /**
         * Not started
         */
        NOT_STARTED(5),
        FILE_NOT_FOUND(10),
        FILE_IN_WRONG_STATE(11),
        INTERFACE_NOT_REGISTERED(20),

        /**
         * Backend configuration error
         */
        BACKEND_CONFIGURATION_ERROR(30),
        /**
         * Backend communication error
         */
        BACKEND_COMMUNICATION_ERROR(31),

        SDK_NOT_REGISTERED(40),
        /**
         * Queue for LC messages is full
         */
        LC_MESSAGE_QUEUE_FULL(50),

        /**
         * Queue for LC messages to be delivered to the backend is full
         */
        LC_MESSAGE_QUEUE_FOR_BACKEND_FULL(51),
        /**
         * The queue for passwords is full.
         */
        PASSWORD_QUEUE_FULL(60),

        /**
         * The device's storage is full.
         */
        DEVICE_STORAGE_FULL(70);

        /**
         * Numeric value of this code. The values have gaps, for example 5, 10, 20, so this number
         * differs from ordinal() and is the one to store or send.
         */
        private int code;

        private ErrorCode(int code) {
            this.code = code;
        }

        /**
         * Turns a number back into its constant, with one case per constant. For example,
         * fromCode(31) gives BACKEND_COMMUNICATION_ERROR, and fromCode(c.getCode()) returns c for
         * every current constant.
         */
        public static ErrorCode fromCode(int code) {
            ErrorCode result;
            switch (code) {
                case 0:
                    result = OK;
                    break;
                case 1:
                    result = GENERAL_ERROR;
                    break;
                case 2:
                    result = WRONG_PARAMETER;
                    break;
                case 5:
                    result = NOT_STARTED;
                    break;
                case 10:
                    result = FILE_NOT_FOUND;
                    break;
                case 11:
                    result = FILE_IN_WRONG_STATE;
                    break;
                case 20:
                    result = INTERFACE_NOT_REGISTERED;
                    break;
                case 30:
                    result = BACKEND_CONFIGURATION_ERROR;
                    break;
                case 31:
                    result = BACKEND_COMMUNICATION_ERROR;
                    break;
                case 40:
                    result = SDK_NOT_REGISTERED;
                    break;
                case 50:
                    result = LC_MESSAGE_QUEUE_FULL;
                    break;
                case 51:
                    result = LC_MESSAGE_QUEUE_FOR_BACKEND_FULL;
                    break;
                case 60:
                    result = PASSWORD_QUEUE_FULL;
                    break;
                case 70:
                    result = DEVICE_STORAGE_FULL;
                    break;
                default:
                    // Numbers with no case, such as 3 or -1, map to GENERAL_ERROR rather than null
                    // or an exception. A new constant needs its own case above, or it too decodes
                    // as GENERAL_ERROR.
                    result = GENERAL_ERROR;
            }

            return result;
        }

        /**
         * Returns the number given at declaration, the inverse of fromCode.
         */
        public int getCode() {
            return code;
        }
    }
}
