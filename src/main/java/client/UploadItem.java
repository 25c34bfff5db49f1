/*
 * Holds a file's path, type and id for one upload; SingleFileUploader reads these to build the
 * request and to identify the file in handler callbacks.
 */
package client;

public class UploadItem {
	private String m_filePath;
	private String m_fileType;
	private int m_id;
	
	public UploadItem(String filePath, String fileType, int id) {
		m_filePath = filePath;
		m_fileType = fileType;
		m_id = id;
	}
	
	public String getFilePath() { return m_filePath; }
	
	public String getFileType() { return m_fileType; }
	
	public void setFilePath(String filePath) {
		m_filePath = filePath;
	}
	
	public void setFileType(String fileType) {
		m_fileType = fileType;
	}
	
	public int getId() { return m_id; }
	
	public void setId(int id) {
		m_id = id;
	}
}
