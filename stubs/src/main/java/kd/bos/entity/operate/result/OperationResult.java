// Stand-in for the host API: result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    public boolean isSuccess() {
        return validateResult.isSuccess() && message == null;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return isSuccess() ? "success " + successPkIds : "failed: " + (message != null ? message : String.join("; ", validateResult.getErrors()));
    }
}
