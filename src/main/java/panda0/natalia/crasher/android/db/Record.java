package panda0.natalia.crasher.android.db;

/**
 * One crash or exception as stored in crashtable. Each field is reached under its column name and
 * under the descriptive name the record builder and the upload use: both name the same field.
 * The call's extra text is kept as uuid, the report parameters as cpun and the status as crashed_num.
 */
public class Record {
	private String type;
	private String time;
	private String tag;
	private String pro;
	private String dei;
	private String mach;
	private String nwt;
	private String act;
	private String msg;
	private String et;
	private String log;
	private String csc;
	private String oti;
	private String cpun;
	private String uuid;
	private int crashedNum;
	private int maxUploadNum;
	private int ct;
	private int id;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeStamp() {
		return time;
	}

	public void setTimeStamp(String time) {
		this.time = time;
	}

	public String getTAG() {
		return tag;
	}

	public void setTAG(String tag) {
		this.tag = tag;
	}

	public String getPro() {
		return pro;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public String getSdkInfo() {
		return pro;
	}

	public void setSdkInfo(String pro) {
		this.pro = pro;
	}

	public String getDei() {
		return dei;
	}

	public void setDei(String dei) {
		this.dei = dei;
	}

	public String getAppInfo() {
		return dei;
	}

	public void setAppInfo(String dei) {
		this.dei = dei;
	}

	public String getMach() {
		return mach;
	}

	public void setMach(String mach) {
		this.mach = mach;
	}

	public String getDeviceStatus() {
		return mach;
	}

	public void setDeviceStatus(String mach) {
		this.mach = mach;
	}

	public String getNwt() {
		return nwt;
	}

	public void setNwt(String nwt) {
		this.nwt = nwt;
	}

	public String getNetInfo() {
		return nwt;
	}

	public void setNetInfo(String nwt) {
		this.nwt = nwt;
	}

	public String getAct() {
		return act;
	}

	public void setAct(String act) {
		this.act = act;
	}

	public String getActivityName() {
		return act;
	}

	public void setActivityName(String act) {
		this.act = act;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMessage() {
		return msg;
	}

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public String getEt() {
		return et;
	}

	public void setEt(String et) {
		this.et = et;
	}

	public String getExceptionName() {
		return et;
	}

	public void setExceptionName(String et) {
		this.et = et;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getLogs() {
		return log;
	}

	public void setLogs(String log) {
		this.log = log;
	}

	public String getCsc() {
		return csc;
	}

	public void setCsc(String csc) {
		this.csc = csc;
	}

	public String getStackTraces() {
		return csc;
	}

	public void setStackTraces(String csc) {
		this.csc = csc;
	}

	public String getOti() {
		return oti;
	}

	public void setOti(String oti) {
		this.oti = oti;
	}

	public String getBreadcrumbs() {
		return oti;
	}

	public void setBreadcrumbs(String oti) {
		this.oti = oti;
	}

	public String getCpun() {
		return cpun;
	}

	public void setCpun(String cpun) {
		this.cpun = cpun;
	}

	public void setParam(String cpun) {
		this.cpun = cpun;
	}

	public String getExceptionExtra() {
		return cpun;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setConfig(String uuid) {
		this.uuid = uuid;
	}

	public String getExtra() {
		return uuid;
	}

	public int getCrashedNum() {
		return crashedNum;
	}

	public void setCrashedNum(int crashedNum) {
		this.crashedNum = crashedNum;
	}

	public void setStatus(int crashedNum) {
		this.crashedNum = crashedNum;
	}

	public int getMaxUploadNum() {
		return maxUploadNum;
	}

	public void setMaxUploadNum(int maxUploadNum) {
		this.maxUploadNum = maxUploadNum;
	}

	public void setCt(int ct) {
		this.ct = ct;
	}

	public void setId(int id) {
		this.id = id;
	}
}
