package main.org.googlePay;

/**
 * Represents the result of an in-app billing operation. A result is composed of a response code (an
 * integer) and possibly a message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You can also inquire whether a
 * result is a success or a failure by calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    int mResponse;
    String mMessage;


    /**
     * An empty or whitespace-only message falls back to the description alone; otherwise the
     * description is appended, e.g. ("timeout", 0) gives "timeout (response: " plus the
     * description for 0 plus ")".
     */
    public IabResult(int response, String message) {
        mResponse = response;
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    /**
     * get 方法
     */
    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * 判断交易结果是否为成功状态
     *
     * @return true为成功状态，false为失败状态
     */
    public boolean isSuccess() {
        // Only response 0 counts as success; every other code, including negative ones, is a
        // failure.
        return mResponse == 0;
    }

    /**
     * 判断交易结果是否为失败状态
     *
     * @return true为失败状态，false为成功状态
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
