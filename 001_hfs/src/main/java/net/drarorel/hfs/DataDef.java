/*
 * Shared protocol definitions: a color enum carrying explicit integer codes (1, 2, 3, 60), an enum
 * of main command kinds whose ordinal positions (DISK 2, DIR 3, FILE 4, MONITOR 6, SYSTEM 7) equal
 * FileClient's main command numbers, and size and port constants.
 */
package net.drarorel.hfs;

public class DataDef {

    public enum Colors{
        Red(1),
        Green(2),
        Blue(3),
        Yellow(60);
        private int _value;
        Colors(int value){
            this._value = value;
        }
        public int value(){
            return _value;
        }
    }

    enum HFS_MAIN_CMD
    {
        HFS_MAIN_CMD_LOGIN,
            HFS_MAIN_CMD_LOGOFF,

            HFS_MAIN_CMD_DISK,

            HFS_MAIN_CMD_DIR,

            HFS_MAIN_CMD_FILE,

            HFS_MAIN_CMD_TASK,

            HFS_MAIN_MONITOR,

            HFS_MAIN_SYSTEM,
            HFS_MAIN_MSG;
    }

    public static final int PORT_DEFAULT = 8888;
    public static final int MAX_BUFF_SIZE = 2097152;
    public static final int NET_DATA_SIZE_T = 8;
    
}
