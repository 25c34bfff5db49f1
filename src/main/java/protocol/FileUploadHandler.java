package protocol;

/**
 * 文件上传回调接口
 */
public interface FileUploadHandler {
    // 上传百分比回调函数
    public void handleUploadPercent(String filePath,float percent);
    // 文件错误处理回调函数, 打开文件失败等错误协议中并没有定义错误码, 所以需要客户端自己构造
    public void handleFileError(String filePath,String fileType,int id);
    // 上传结果回调函数
    public void handleUploadResult(String filePath, int id, int result, String filename);
}
