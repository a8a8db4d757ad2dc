package com.xk72.charles.export;

/**
 * JSON 摘要文件格式
 * 
 */
public class JsonSummaryFileFormat extends JsonSessionExporter {
	
	/** 显示名称 */
	private static String displayName = "JSON 摘要文件";
	
	/* (非 JSDoc)
	 * @see com.xk72.charles.export.AbstractExportFormat#getFormatName()
	 */
	@Override
	public final String getFormatName() {
		return displayName;
	}

	/* (非 JSDoc)
	 * @see com.xk72.charles.export.JsonSessionExporter#handleData(byte[], java.lang.String, boolean)
	 */
	@Override
	protected final void handleData(final byte[] data, final String internalFile, final boolean clientData) {
		
	}
	
	
	}
