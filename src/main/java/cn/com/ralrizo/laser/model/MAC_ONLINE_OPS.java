/*
 * Numeric codes for the operations exchanged with a connected machine: status and position
 * queries, moves, job start, pause and stop, jog keys per axis, parameter read and write, knife
 * control, resolution, speed mode and file operations. The values form two runs with no repeats: 0
 * to 65, and 100 to 115. Nothing here uses 66 to 99. Some codes are declared out of order, so look
 * a code up by value, not by position.
 */
package cn.com.ralrizo.laser.model;

public class MAC_ONLINE_OPS {


  /**
   * Lowest code, 0; all other codes are positive.
   */
  public static final long MAC_DEFAULT                =0  ;
  public static final long MAC_GET_MACHINE_STAT       =1  ;/* 连机后获取机械状态            */
  public static final long MAC_GET_CURRENT_POS        =2  ;/* 获取当前坐标                  */
  public static final long MAC_GET_CURRENT_DOT        =3  ;/* 获取扫描振镜图层点数          */
  public static final long MAC_GET_SOFT_VERSION       =4  ;/* 获取软件版本                  */
  public static final long MAC_SET_CURRENT_DOT        =5  ;/* 设置扫描振镜图层点数          */
  public static final long MAC_SET_PITCHDOT_VAL       =6  ;/* 设置X 轴点距*/

  public static final long MAC_MOV_RELATIVELY         =7  ;/* 导航移动模式：相对           */
  public static final long MAC_MOV_ABSOLUTELY         =8  ;/* 导航移动模式：绝对           */
  public static final long MAC_WORK_VIEW_FRAME        =9  ;/* 工作预览                     */
  public static final long MAC_WORK_START             =10 ;/* 开始                         */
  public static final long MAC_WORK_PAUSE             =11 ;/* 暂停                         */
  public static final long MAC_WORK_CONTINUE          =12 ;/* 继续                         */
  public static final long MAC_WORK_STOP              =13 ;/* 停止                         */
  /**
   * X and Y jog keys come in groups of three per axis: two directions and then an end code. The Z,
   * U and V groups repeat the same up, down, end pattern from 20 to 28.
   */
  public static final long MAC_KEY_X_LEFT             =14 ;/* 设备处于readystate或空闲,*/
  public static final long MAC_KEY_X_RIGHT            =15 ;/* 设备处于readystate或空闲,*/
  public static final long MAC_KEY_X_END              =16 ;/* 设备处于readystate或空闲,*/
  public static final long MAC_KEY_Y_UP               =17 ;/* 设备处于readystate或空闲,*/
  public static final long MAC_KEY_Y_DOWN             =18 ;/* 设备处于readystate或空闲,*/
  public static final long MAC_KEY_Y_END              =19 ;/* 设备处于readystate或空闲,*/

  public static final long MAC_KEY_Z_UP				  =20 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_Z_DOWN			  =21 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_Z_END				  =22 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_U_UP				  =23 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_U_DOWN			  =24 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_U_END			      =25 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_V_UP				  =26 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_V_DOWN		      =27 ;/*设备处于readystate或空闲,*/
  public static final long MAC_KEY_V_END			  =28 ;/*设备处于readystate或空闲,*/



  /**
   * 29 and 30 are a start and end pair for a single-point manual action.
   */
  public static final long MAC_KEY_PLUSE_ST           =29 ;/* 在单点手动功能操作时，按下拨起状　*/
  public static final long MAC_KEY_PLUSE_ED           =30 ;/* 在单点手动功能操作时，按下拨起状态*/
  /**
   * Reading and writing the stored parameters use adjacent codes, 31 and 32.
   */
  public static final long MAC_PARAM_GET              =31 ;/* 读取ROM 中参数               */
  public static final long MAC_PARAM_SET              =32 ;/* 下发参数到ROM                */
  public static final long MAC_AXIS_SINGLE_MOVE		  =33 ;/*单轴点动运动*/



  public static final long MAC_STATISTIC_GET		  =34 ;
  public static final long MAC_GET_FRAME_SIZE		  =35 ;/*查询框大小*/
  /**
   * Declared before 36, but declaration order has no effect on the values.
   */
  public static final long MAC_UPGRADE_INFO           =37 ;/* 升级信息                     */
  public static final long MAC_SET_FRAME_SIZE		  =36 ;
  public static final long MAC_SET_PITCH_DOT          =38 ;
  public static final long MAC_GET_AXIS_POS           =39 ;
  /**
   * From 41 on, the set includes codes for reports the machine sends unprompted, starting with the
   * cyclic status report and its cancel at 42.
   */
  public static final long MAC_SET_AXIS_POS           =40 ;/******************主动上传数据的函数*****************/

  public static final long MAC_CYC_REPORT_SYS_INFO      =41 ;/* 主动上报机械状态              */
  public static final long MAC_CYC_REPORT_SYS_INFO_CANCEL      =42 ;/* 取消主动上报机械状态              */
  public static final long MAC_SYNC_SIGNEL                 =43 ;/* 设置是否在运动的时打开同步 */
  public static final long MAC_XY_AXIS_MOVE                 =44 ;/* x,y 轴单独移动*/

  public static final long MAC_SET_PROJECTOR_DOT          =45 ;

  /**
   * Knife codes come as open and close pairs for the axis and the press, followed by a record
   * code. The second-knife set at 59 to 61 repeats the axis pair and the record code.
   */
  public static final long MAC_KNIFE_AXIS_OPEN          =46 ;/* 刀轴打开              */
  public static final long MAC_KNIFE_AXIS_CLOSE         =47 ;/* 刀轴关闭               */
  public static final long MAC_KNIFE_PUSH_OPEN          =48 ;/* 压刀打开键         */
  public static final long MAC_KNIFE_PUSH_CLOSE        =49 ;/* 压刀关闭键            */
  public static final long MAC_KNIFE_RECORD           =50 ;/* 记录等待落刀的位置  */


  public static final long MAC_STATE_INFO_GET = 51;/* 联机状态GET        */
  public static final long MAC_STATE_INFO_INIT =52;/* 联机状态INIT */
  /**
   * Get and set pairs use consecutive codes with get first: resolution is 53 and 54, and ROT_MAC
   * is 55 and 56.
   */
  public static final long MAC_GET_RESOLUTION =53;/* 查询分辨率*/
  public static final long MAC_SET_RESOLUTION =54;/* 设置分辨率*/
  public static final long MAC_GET_ROT_MAC		=55;
  public static final long MAC_SET_ROT_MAC		=56;
  public static final long MAC_SET_WORK_RETURN_POINT =57;
  public static final long MAC_GET_ASYN_DATA =58;/* 和机械同步数据*/

  public static final long MAC_KNIFE2_AXIS_OPEN          =59 ;/* 第二落刀刀轴打开             */
  public static final long MAC_KNIFE2_AXIS_CLOSE         =60 ;/* 第二落刀刀轴关闭              */
  public static final long MAC_KNIFE2_RECORD         =61  ;/* 第二落刀记录点                */
  public static final long MAC_GETWORKMETANUM         =62  ;/* 获取工作单元数量              */
  public static final long MAC_GETWORKGROUPNUM       =63  ;/* 获取组元中工作图形数量          */
  public static final long MAC_WORK_RANGE_PREVIEW    =64  ;/* 预览实际工作范围              */
  /**
   * 65 is the highest code in the unbroken run that starts at 0.
   */
  public static final long MAC_RESET_USB_DEVICE    	 =65  ;/* usb 连接后会调用                  */

  /**
   * The codes from 100 up are declared out of order (104, 103, 102, 100, 101, 106, 105, 107 and
   * onward), but together they cover 100 to 115 exactly once each.
   */
  public static final long MAC_GET_FILENAME           =104  ;/* 获取文件名              */

  public static final long MAC_GET_TIME_PARAM             =103 ;/*获取三轴加速度，速度*/

  public static final long MAC_GET_AXIS_KEY_SPEED         =102 ;


  /**
   * 100 and 101 are the two end-of-work signals: a normal end and an end after a pause.
   */
  public static final long MAC_WORK_END               =100 ;/* 正常结束信号                 */
  public static final long MAC_WORK_END_PAUSE               =101 ;/*暂停结束后的信号*/

  public static final long MAC_FILE_WORK               =106 ;/* 文件操作       */
  public static final long MAC_DELETE_FILE               =105 ;/* 删除文件       */
  public static final long MAC_DELETE_ALLFILE               =107 ;/* 删除所有文件*/

  /**
   * The file queries take consecutive codes from 108 to 112: count, time, preview, range and the
   * selected document.
   */
  public static final long MAC_GET_FILEWORKNUM               = 108;/*获取工作文件的数量*/
  public static final long MAC_GET_FILEWORKTIME               =109 ;/*获取文件加工的时间*/
  public static final long MAC_GET_FILEPREVIEW               =110 ;/*获取文件预览图*/
  public static final long MAC_GET_FILEWORKRANGE               =111 ;/*获取文件加工范围*/
  public static final long MAC_GET_SELECTWORKDOCUMENT               =112 ;/*获取选中的加工文件信息*/

  /**
   * Speed mode get and set are 113 and 114; 115 is the highest code defined.
   */
  public static final long MAC_GET_SPEED_MODE              =113 ;/* 选中加工文件成功后查询速度模式*/
  public static final long MAC_SET_SPEED_MODE             =114 ;/* 设置速度模式*/
  public static final long MAC_GET_TOTALFILEINFO          =115 ;/* 机械侧上电时的总工作文件信息, 获取总的文件名和信息索引*/
}
