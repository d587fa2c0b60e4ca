package alnobex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.border.Border;

/*
   Simple FTP client for VDA devices
*/
public class VDAFTPClient implements ActionListener
{
   //define FTP TCP port to connect to
   private static final int DEFAULT_FTP_PORT = 21;
   
   //define download/upload transfer buffer sizes
   private static final int  DNWL_BUF_SIZE = 64 * 1024;
   /**
    * Each read fills at most this many bytes, so the progress bar and the rate are updated at most
    * once per 64 KiB on download and once per 512 KiB on upload.
    */
   private static final int  UPWL_BUF_SIZE = 512 * 1024;
   /**
    * 1024 * 1024 bytes. All sizes and rates on screen are divided by this.
    */
   private static final double C1MB = 1048576;  //1 MByte
   
   //possible download status codes
   public static final int STATUS_OK = 0;
   public static final int STATUS_USER_ABORT_CURRENT = 1;
   public static final int STATUS_USER_ABORT_ALL = 2;
   public static final int STATUS_FAILED = 3;
	
   //variable to hold current status
   private volatile int TransferStatus = STATUS_OK;
	
   //flag should be set to false asynchronously to abort transfer 
   private volatile boolean fTransfer;
   
   // define sockets needed to establish FTP sessions
   private Socket CtrlSocket = null;
   private Socket DataSocket = null;

   // define streams needed for control session
   private BufferedReader CtrlIn = null;
   private BufferedWriter CtrlOut = null;
   
   //define progress monitor window
   private JWindow MonWindow;

   JPanel OuterCont = new JPanel();
   BorderLayout borderLayout1 = new BorderLayout();
   Border border1;
   
   JPanel InnerPanel = new JPanel();
   Border border2;

   JProgressBar MonBar = new JProgressBar();
   
   JLabel SrcStaticLabel = new JLabel();
   JLabel DestStaticLabel = new JLabel();
   JLabel SizeStaticLabel = new JLabel();
   JButton StopBtn = new JButton();
   JButton StopAllBtn = new JButton();
   JTextField FileSizeLabel = new JTextField();
   JTextField DestPathLabel = new JTextField();
   
   JTextField SourcePathLabel = new JTextField();
   
   GridBagLayout gridBagLayout1 = new GridBagLayout();
   GridBagLayout gridBagLayout2 = new GridBagLayout();
   
   private final Color FLabelColor = new Color(0,0,164);
   
   /**
    * Once this becomes false, ctrlRespParser throws on every call, ctrlReadLine returns an empty
    * string and ctrlWriteLine sends nothing. It goes back to true only in connect.
    */
   private boolean fFTPStatus; //holds current FTP session status
   private long FileSize;      //caches file size
   private long TotalByteCnt = 0;   //holds total byte count transferred 
   
   //FTP commands
   private static final String FTP_CMD_USER = "USER ";             // user command
   private static final String FTP_CMD_PASS = "PASS ";             // password command
   private static final String FTP_CMD_CWD = "CWD ";               // change working dir
   private static final String FTP_CMD_BINTYPE = "TYPE I";         // command for binary transfers
   private static final String FTP_CMD_PASSIVEMODE = "PASV";       // enable passive transfer mode
   private static final String FTP_CMD_GETFILE = "RETR ";          // retrieve a file command
   private static final String FTP_CMD_SETFILE = "STOR ";          // store/upload file command
   private static final String FTP_CMD_GETSIZE = "SIZE ";          // get file size command
   private static final String FTP_CMD_TRANSFER_ABORT = "ABOR";    // abort current transfer
   private static final String FTP_CMD_BYE = "QUIT";               // quit command - ends FTP connection 
   
   //store last error
   private String LastErrorMsg;
   
   //error strings
   private static final String MSG_CTRLREAD_ERROR = "Error reading from server - ";
   private static final String MSG_CTRLWRITE_ERROR = "Error writing to server - ";
   private static final String MSG_CTRLRESP_ERROR = "Unexpected return code received - ";
   private static final String MSG_DATACONNECT_ERROR = "Error establishing data socket connection - ";
   private static final String MSG_GETFILE_ERROR = "Error downloading file - ";
   private static final String MSG_SETFILE_ERROR = "Error uploading file - ";
   
   //labels
   private static final String LBL_TRANSFER_ABORT = " Transfer Abort ";
   private static final String LBL_ABORT_CURRENT = "Are you sure you want to abort current transfer?";
   private static final String LBL_ABORT_ALL = "Are you sure you want to abort all transfers?";
   
   //define message logger
   private LogPipe pMsgLogger = null;

   //Constructor
   public VDAFTPClient(JFrame parent, LogPipe pMsgLog)
   {
   	  // May be null. Every logging call checks for null first.
   	  pMsgLogger = pMsgLog;
   	   
   	  if ( parent != null )
         MonWindow = new JWindow(parent);
      else
      	MonWindow = new JWindow();	
   	   	
   	  // The window stays hidden until initProgressMonitor is called and is hidden again at the end
   	  // of each transfer.
   	  MonWindow.setSize(387,226);
      MonWindow.setLocation(30,30);
   	  border1 = BorderFactory.createEmptyBorder(3,3,3,3);
      border2 = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140)),
                                                 " File transfer ");
     
      MonWindow.getContentPane().setLayout(borderLayout1);
      OuterCont.setBorder(border1);
      OuterCont.setLayout(gridBagLayout2);
      InnerPanel.setBorder(border2);
      InnerPanel.setLayout(gridBagLayout1);
      
      MonBar.setString("0.0 MB/s");
      MonBar.setStringPainted(true);
      MonBar.setValue(50);
      
      SrcStaticLabel.setText("Source:");
      DestStaticLabel.setText("Destination:");
      SizeStaticLabel.setText("File Size, MB:");
    
      StopBtn.setText(" Abort ");
      StopAllBtn.setText(" Abort All ");
      
      StopBtn.addActionListener(this);
      StopAllBtn.addActionListener(this);
      
      StopBtn.setActionCommand("_stpbtn_");
      StopAllBtn.setActionCommand("_stpallbtn_");
      
      FileSizeLabel.setForeground(FLabelColor);
      DestPathLabel.setForeground(FLabelColor);
      SourcePathLabel.setForeground(FLabelColor);
      
      JPanel BtnOuterPanel = new JPanel();
   	  MonWindow.getContentPane().add(OuterCont, BorderLayout.CENTER);
      // Layout: the titled inner panel holds source, destination and size in rows 0 to 2 and the
      // bar in row 3. The button row sits under it in the outer panel.
      OuterCont.add(InnerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
            , new Insets(4, 5, 0, 5), 0, 0));
      InnerPanel.add(MonBar, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH
            , new Insets(17, 25, 6, 25), 170, 5));
      InnerPanel.add(SrcStaticLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(0, 28, 0, 15), 0, 0));
      InnerPanel.add(DestStaticLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(10, 28, 0, 0), 0, 0));
      InnerPanel.add(SizeStaticLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(10, 28, 0, 0), 0, 0));
      BtnOuterPanel.add(StopBtn);
      BtnOuterPanel.add(StopAllBtn);
      OuterCont.add(BtnOuterPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE
            , new Insets(0, 0, 0, 0), 0, 0));
      InnerPanel.add(FileSizeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(10, 21, 0, 28), 250, 0));
      InnerPanel.add(SourcePathLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(0, 21, 0, 28), 250, 0));
      InnerPanel.add(DestPathLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE
            , new Insets(10, 21, 0, 28), 250, 0));
           
      //by default set it to false
      MonWindow.setVisible(false);
   }
   
   //implements ActionListener interface( for handling button clicks)
   public void actionPerformed(ActionEvent e)
   {
   	  // Both buttons only clear fTransfer. The transfer loop sees this after the current buffer is
   	  // written, then sends ABOR.
   	  String CmdCode = e.getActionCommand();
   	  
   	  //stop current tranfer button handling code
   	  if ( CmdCode.equals(StopBtn.getActionCommand()) )
   	  {
   	  	if ( JOptionPane.showConfirmDialog(null,LBL_ABORT_CURRENT,LBL_TRANSFER_ABORT,
   	  	             JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )                            
   	  	{
   	  		fTransfer = false;
   	  		TransferStatus = STATUS_USER_ABORT_CURRENT;
   	  	}
   	  }
   	  
   	  //stop all transfers button handling code
   	  if ( CmdCode.equals(StopAllBtn.getActionCommand()) )
   	  {
   	  	if ( JOptionPane.showConfirmDialog(null,LBL_ABORT_ALL,LBL_TRANSFER_ABORT,
   	  	             JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION )                                        
   	  	{
   	  		fTransfer = false;
   	  		TransferStatus = STATUS_USER_ABORT_ALL;
   	  	}
   	  }
   }
   
   /* Connect to FTP server, address ftpServer and 
      establish TCP control session. Send USER and PASS 
      commands, set file transfer type to binary
    */
   public boolean connect(String ftpServer, String user, String pass)
   { 
   	   try
   	   {
   	   	if ( pMsgLogger != null )
   	   		pMsgLogger.addLogLine("Connecting to: "+ftpServer+" User: "+user);
   	   		
   	   	//establish FTP control connection
   		CtrlSocket = new Socket(ftpServer, DEFAULT_FTP_PORT); 
   		// Reads on the control connection fail after 7 seconds without data. This also limits how
   		// long ctrlReadLine can block.
   		CtrlSocket.setSoTimeout(7000);
   		
   		//try to get read and write streams to communicate over control session
   		CtrlIn = new BufferedReader(new InputStreamReader(CtrlSocket.getInputStream()));
   		CtrlOut = new BufferedWriter(new OutputStreamWriter(CtrlSocket.getOutputStream()));
   		
   		//attempt to establish FTP session - send USER, PASS and TYPE commands
   		fFTPStatus = true;      //set current FTP status to ok
   		     	
   		ctrlRespParser(ctrlReadLine(), 220);	//read welcome message from the server - 220 return code
   		
   		// send user name
   		ctrlWriteLine(FTP_CMD_USER +user);
   		ctrlRespParser(ctrlReadLine(), 331);
   		
   		//send user password
   		ctrlWriteLine(FTP_CMD_PASS +pass);
   		ctrlRespParser(ctrlReadLine(), 230);
   		
   		//send file type command
   		ctrlWriteLine(FTP_CMD_BINTYPE);
   		ctrlRespParser(ctrlReadLine(), 200);
   	   }
   	   catch(Exception e)
   	   {
   	   		fFTPStatus = false;
   	   		// Parser and read failures also land here, so the message is always prefixed with the
   	   		// write error text.
   	   		LastErrorMsg = MSG_CTRLWRITE_ERROR + e.getMessage();
   	   		
   	   		if ( pMsgLogger != null )
   	   		 pMsgLogger.addLogLine("Exception thrown in connect: "+LastErrorMsg);
   	   		 
   	   		closeAll(CtrlIn, CtrlOut, CtrlSocket);
   	   }             
     
      return fFTPStatus;
   }
   
   /* 
      Return last error message: 
   */
   public String getLastError()
   {
   	  return LastErrorMsg;
   }
   
   /* Close FTP session */
   public void disconnect()
   {
   	  try
   	  {
   	  	 //say good bye to the server
   	  	 ctrlWriteLine(FTP_CMD_BYE);
   		 // QUIT must be answered with 221. If it is not, the exception is logged and the streams
   		 // and socket are closed below.
   		 ctrlRespParser(ctrlReadLine(), 221);
   		
   		 //close connection
   		 CtrlIn.close();
   		 CtrlOut.close();
   		 CtrlSocket.close();
   	  }
   	  catch (Exception e)
   	  {
   	  	//record error and log it
   	  	fFTPStatus = false;
   	  	
   	  	if ( pMsgLogger != null )
   	  	 pMsgLogger.addLogLine("Exception in disconnect: "+LastErrorMsg);
   	  	 
   	  	closeAll(CtrlIn, CtrlOut, CtrlSocket);
   	  }
   }
   
   //initialize file transfer monitor
   protected void initProgressMonitor(long aFileSize, String fromPath, String toPath)
   {
   	 //text formatter
   	 DecimalFormat decimalFormat = new DecimalFormat("#####.##");
   	
   	 // file size here is in bytes, convert to MB
   	 double convrt = aFileSize/C1MB;
   	 
   	 FileSizeLabel.setText(decimalFormat.format(convrt));
   	 SourcePathLabel.setText(fromPath);
   	 DestPathLabel.setText(toPath);
   	 MonBar.setMaximum((int)convrt);
   	 MonBar.setMinimum(0);
   	 MonBar.setValue(0);
   	 
   	 MonWindow.setVisible(true);
   }
   
   
   /* Upload local file to remote (FTP server) file */
   public int setRemoteFile(String remoteFile, String localFile)
   {
   	   FileInputStream in = null;
   	   OutputStream out = null;
   	   
   	   int byteCnt = -1;
   	   long start = 0;
   	   
   	   //clear transfer status code
   	   TransferStatus = STATUS_OK;
   	   
   	   
   	    if ( fFTPStatus == true )
   	   		try
   			{	
   				//send passive transfer mode command
   			  	ctrlWriteLine(FTP_CMD_PASSIVEMODE);
   				String respMsg = ctrlReadLine();
   			    ctrlRespParser(respMsg, 227);
   			    
   			    //setup data socket
				DataSocket = getDataSocket(respMsg);
   				
   				if ( DataSocket != null )
   				{
   					out = DataSocket.getOutputStream();
   			        in = new FileInputStream(localFile);
   			        
   			        // The local file size is taken before sending, so the byte count can be
   			        // compared with it after the loop.
   			        FileSize = in.getChannel().size();
   			        
   			        initProgressMonitor(FileSize, localFile, remoteFile);
                    
		            //send store file command 
            		ctrlWriteLine(FTP_CMD_SETFILE+remoteFile);
            		
            		ctrlRespParser(ctrlReadLine(), 150);
   		   
   			        //initialize iostream buffer
   			        byte outbuffer[] = new byte[UPWL_BUF_SIZE]; 
   			        TotalByteCnt = 0;
   		    
   			        //set transfer flag
   			        fTransfer = true;
   			        
   			        //start timer
   			        start = System.currentTimeMillis();
   			        
   			        //transfer the file
   			     	while((fTransfer) && (( byteCnt = in.read(outbuffer)) != -1))
   			    	{
   						out.write(outbuffer, 0, byteCnt);
   						TotalByteCnt+=byteCnt;
   					
   						//update progress monitor
   						MonBar.setValue((int)(TotalByteCnt/C1MB));
   					
   						//calculate average transfer speed
   						double secSpent = (System.currentTimeMillis() - start)/1000.0;
   						// Average rate since the start, not the rate of the last block. For
   						// example, 10 MB after 4 s shows "2.5 MB/s".
   						double rate = (TotalByteCnt/secSpent)/C1MB;	
   					
   						//display current transfer rate
   						DecimalFormat decimalFormat = new DecimalFormat("0.0");
   					    MonBar.setString(decimalFormat.format(rate) + " MB/s");
   					
   						if ( pMsgLogger != null )
   					 		pMsgLogger.addLogText("Bytes sent: "+TotalByteCnt+" out of: "+
   					                               FileSize+ " Rate: "+decimalFormat.format(rate)+" MB/s        ");
   			    	}
   			    	
   			    	//close monitor
   			    	MonWindow.setVisible(false);
   				}    	
            }
            catch (Exception ouch) {
            	//record error and log it
            	fFTPStatus = false;
            	LastErrorMsg = MSG_SETFILE_ERROR + ouch.getMessage();
            	
            	//hide monitor
            	MonWindow.setVisible(false);
            	
            	if ( pMsgLogger != null )
   	  	          pMsgLogger.addLogLine("Exception in setRemoteFile: "+LastErrorMsg);
   	  	          
   	  	        closeAll(in, DataSocket);
   	  	        return STATUS_FAILED;
   			}
   			 
   			// Runs after a normal end or a user abort. An exception here marks the upload as
   			// failed and closes what is still open.
   			try{
   				//get return code
   				if( ( fTransfer ) && ( FileSize != TotalByteCnt ) )
	   	  		{
    	  			fFTPStatus = false;
    	  			LastErrorMsg = MSG_SETFILE_ERROR+"file size mismatch";
    	  		}
    	  		
    	  		//check if transfer was aborted e.g. fTransfer = false
            	if ( fTransfer ==  false )
            	{
            		//send abort command            	
            		ctrlWriteLine(FTP_CMD_TRANSFER_ABORT);
            		// Gives the server time to answer the abort before the data socket is closed
            		// and the replies are read.
            		TDelay(2000);
            	}
            	
	   			// Closing the data stream and socket signals end of file to the server. This is
	   			// why the 226 reply is read only after this step.
	   			if ( out != null )	
	   			 out.close();
	   			
	   			if ( in != null )
	   			 in.close();
	   			 
	   			//close data socket
	   			DataSocket.close();
   				
    	  		//check return code
    	  		if ( fTransfer )
    	  		 ctrlRespParser(ctrlReadLine(), 226);
    	  		else
    	  		{
    	  		  // After ABOR the server is expected to report the broken transfer (426) first
    	  		  // and then confirm the abort (225).
    	  		  ctrlRespParser(ctrlReadLine(), 426);
    	  		  ctrlRespParser(ctrlReadLine(), 225);
    	  		}  
   	  		}
   			catch(Exception ouch)
   			{
   				fFTPStatus = false;
   				LastErrorMsg = MSG_SETFILE_ERROR + ouch.getMessage();
   				closeAll(in, DataSocket);
   			}     
   	   
   	   // A size mismatch or a protocol error overrides any abort status with STATUS_FAILED.
   	   if ( fFTPStatus == false )
   	   {
   	   	 TransferStatus = STATUS_FAILED;
   	   }
   	   
   	   return TransferStatus;
   }
   
   /**
    * Download counterpart of setRemoteFile. SIZE (213) is sent first so the progress bar has a
    * maximum, then PASV (227), RETR (150) and the same closing sequence.
    */
   public int getRemoteFile(String remoteFile, String localFile)
   {   
   	   FileOutputStream out = null;    // file associated with the local file system
       InputStream in       = null;    // input stream from the Data socket
       
       int byteCnt = -1;
   	   long start = 0;
   	   
   	   //clear transfer status code
   	   TransferStatus = STATUS_OK;
   	   
   	    if ( fFTPStatus == true )
       {  
   	   		try
   			{    
                //first get the file size - necessary for the progress monitor
   			    ctrlWriteLine(FTP_CMD_GETSIZE+remoteFile);
   			    
   			    String response = ctrlReadLine();
   			    ctrlRespParser(response, 213);
   			    
   			    //extract file size
   			    StringTokenizer st = new StringTokenizer(response);

   			    // The reply has the form "213 <bytes>". Dropping every token but the last one
   			    // leaves the number. For example, "213 1048576" gives 1048576.
   			    while ( st.countTokens() > 1 )
   			      st.nextToken();
   			      
   			    //number of tokens should have been > 1   
   			    FileSize = Long.parseLong(st.nextToken());
   			    
   			    //initialize progress monitor
                initProgressMonitor(FileSize, remoteFile, localFile);
                
                //send passive transfer mode command
   			  	ctrlWriteLine(FTP_CMD_PASSIVEMODE);
   				String respMsg = ctrlReadLine();
   			    ctrlRespParser(respMsg, 227);
   			    
   			    //setup data socket
				DataSocket = getDataSocket(respMsg);
				
				//set data socket timeout
				DataSocket.setSoTimeout(7000);
   				
   				if ( DataSocket != null )
   				{
   					in = DataSocket.getInputStream();
        			out = new FileOutputStream(localFile);
            	   
            	   	//send retrieve command
            		ctrlWriteLine(FTP_CMD_GETFILE+remoteFile);
            		
            		//expect 150 response
            		ctrlRespParser(ctrlReadLine(), 150);
   		   
   			        //initialize iostream buffer
   			        byte inbuffer[] = new byte[DNWL_BUF_SIZE]; 
   			        TotalByteCnt = 0;
   		    
   			        //initialize transfer flag
   			        fTransfer = true;
   			        
   			        //start timer
   			        start = System.currentTimeMillis();
   			        
   			        //tranfer the file
   			        while((fTransfer) && (( byteCnt = in.read(inbuffer)) != -1))
   			    	{
   						out.write(inbuffer, 0, byteCnt);
   						TotalByteCnt+=byteCnt;
   					
   						//update progress monitor
   						MonBar.setValue((int)(TotalByteCnt/C1MB));
   					
   						//calculate average dnwl speed
   						double secSpent = (System.currentTimeMillis() - start)/1000.0;
   						double rate = (TotalByteCnt/secSpent)/C1MB;	
   					
   						DecimalFormat decimalFormat = new DecimalFormat("0.0");
   					
   						//update current transfer rate
						MonBar.setString(decimalFormat.format(rate) + " MB/s");
   					
   						if ( pMsgLogger != null )
   					 		pMsgLogger.addLogText("Bytes received: "+TotalByteCnt+" out of: "
   					 		                       +FileSize+ " Rate: " +decimalFormat.format(rate)+" MB/s        ");
   			    	}
   			    	
   			    	//hide progress monitor
   			    	MonWindow.setVisible(false);
   				}      	 
            }
            catch (Exception ouch) {
            	//record error and log it
            	fFTPStatus = false;
            	LastErrorMsg = MSG_GETFILE_ERROR + ouch.getMessage();
            	
            	if ( pMsgLogger != null )
   	  	         pMsgLogger.addLogLine("Exception in getRemoteFile: "+LastErrorMsg);
   	  	         
   	  	        MonWindow.setVisible(false);
   	  	          
   	  	        closeAll(out, DataSocket);
   	  	        return STATUS_FAILED;
   			}
   	   }
   	   
   	   try
   	   {
   	   	  // The byte count is compared with the SIZE reply. This is checked only when the loop
   	   	  // reached end of stream.
   	   	  if( ( fTransfer ) && ( FileSize != TotalByteCnt ) )
	   	  {
    	  	 fFTPStatus = false;
    	  	 LastErrorMsg = MSG_GETFILE_ERROR+"file size mismatch";
    	  }
    	  		
    	  //check if transfer was aborted e.g. fTransfer = false
          if ( fTransfer ==  false )
          {
          		//send abort command            	
          		ctrlWriteLine(FTP_CMD_TRANSFER_ABORT);
          		TDelay(2000);
          }
    	  		
	   	  if ( out != null )	
	   	   	out.close();
	   		
	   	  if ( in != null )
	   		in.close();

   	   	  //close data socket
	   	  DataSocket.close();
	   		
	   	   //get return code		
	   	   if ( fTransfer )
    	  		 ctrlRespParser(ctrlReadLine(), 226);
    	  	else
    	  	{
    	  		  ctrlRespParser(ctrlReadLine(), 426);
    	  		  ctrlRespParser(ctrlReadLine(), 225);
    	  	}		
   	  }
   	  catch(Exception e)
   	  {
   	    if ( pMsgLogger != null )
   	  	     pMsgLogger.addLogLine("Exception in getRemoteFile: "+LastErrorMsg);
   	  }
   		        
   	  if ( fFTPStatus == false )
   	  {
   	  	TransferStatus = STATUS_FAILED;
   	  }
   	  
   	  return TransferStatus;
   }
   
   
   /* Parse control session response string and expect 
      numRetVal return code. If a different return code
      is received, the response is null or the session has
      already failed, an exception is thrown
    */
   protected boolean ctrlRespParser(String resp, int numRetVal) throws Exception
   {
   	   boolean fGood = false;
   	   
   	   //only parse a non null response on a good session
   	   if ( ( resp != null ) && (fFTPStatus == true) )
   	   {
          // extract the status code (i.e., everything before the first space
          StringTokenizer st = new StringTokenizer(resp, " -");
      
          // the first token is the numeric string
          if ( (st.hasMoreTokens()) && (Integer.parseInt(st.nextToken()) == numRetVal) )
          {
             fGood = true;
          }   
   		  else
   		  {
   		  	//setup error message
   		  	LastErrorMsg = MSG_CTRLRESP_ERROR + resp;
   		  }
       }
       
       //update current status
       fFTPStatus = fGood;
       
       if ( fGood == false )
       {
       	//throw exception
       	 throw(new Exception(LastErrorMsg));
       }	
       
       return fGood;
     }
     
     /* write a string to control session */
     private boolean ctrlWriteLine(String aLine)
     {
     	 boolean fGood = true;
     	 
     	 //log command, hiding the password
     	 if ( pMsgLogger != null )
     	 	pMsgLogger.addLogLine(aLine.startsWith(FTP_CMD_PASS) ? FTP_CMD_PASS + "****" : aLine);
     	 
     	 if ( fFTPStatus == false )
     	  return fGood;
     	 
     	 try
   	   	 {
     	 	// FTP commands must end with CRLF. Flushing sends the command at once, before the
     	 	// reply is read.
     	 	CtrlOut.write(aLine+"\r\n");
     	  	CtrlOut.flush();
     	 } 
     	 catch(Exception e)
     	 {
     	 	LastErrorMsg = MSG_CTRLWRITE_ERROR + e.getMessage();
     	 	fGood = false;
     	 	
     	 	//log error
     	 	if ( pMsgLogger != null )
     	 	 pMsgLogger.addLogLine("Exception in ctrlWriteLine: "+LastErrorMsg);
     	 }
     	 
     	 return fGood;
     }
     
     /* read a string from control session */
     private String ctrlReadLine()
     {     	 
     	 String aLine = "";
     	 
     	 if ( fFTPStatus == true )
     	 {
     	   try
   	   	   {
   	   	 	//read the response code
   	   	 	//allow for multiline responses e.g. keep reading
   	   	 	//up to the line that starts with the code and a space
   	   	 	String line = CtrlIn.readLine();
   	   	 	aLine = aLine + line;
   	   	 	while ( aLine.matches("\\d{3}-.*") && !line.startsWith(aLine.substring(0, 3) + " ") )
   	   	 	{
             line = CtrlIn.readLine();
             aLine = aLine + line;
   	   	 	}
           } 
           catch(Exception e)
           {
         	//setup error message
         	LastErrorMsg = MSG_CTRLREAD_ERROR + e.getMessage();
         	
         	//log error
    	 	if ( pMsgLogger != null )
    	 	 pMsgLogger.addLogLine("Exception in CtrReadLine: "+LastErrorMsg);
           }
     	 }
         
     	if ( pMsgLogger != null )
     	 pMsgLogger.addLogLine(aLine);
         
         return aLine;
     }
     
     /* Setup data connection based on the server response to
        PASV request in response string
     */
     private Socket getDataSocket(String resp)
     {
     	 //TCP socket reference
     	 Socket dsSocket = null;
     	 
     	 //obtain the IP address from the response string
         String hostName = null;
         
		 // now tokenize the response using a comma as a delimiter
         StringTokenizer st = new StringTokenizer(resp, ",");
         
         //allocate array to hold address and port numbers scanned
         //from response string
         String[] parsedStuff = new String[6];
         
         int count = 0;
         
         // now extract all 6 bytes, everything before the commas
         while (st.hasMoreElements()) {
            try 
           {
             parsedStuff[count] = st.nextToken();
             count++;
           }
           catch (NoSuchElementException e) 
           {
             fFTPStatus = false;
             
             //set error message
    	  	 LastErrorMsg = MSG_DATACONNECT_ERROR + e.getMessage();
           }
         }		
		// the first four tokens are the IP address. Extract the digits of the first one.
		
		String[] ipstuff = new String[3];
		// Takes up to the last three characters of the first token and keeps only the digits. For
		// example, "...Mode (192" gives "192" and "...Mode (10" gives "10".
		for (int i = 0; i < 3; i++ )
		{
			ipstuff[i] = (parsedStuff[0].substring(parsedStuff[0].length()-(i+1), parsedStuff[0].length()-i));
			
			//drop the value if it not a digit character
			if ( !Character.isDigit(ipstuff[i].charAt(0)) )
			{
				ipstuff[i] = "";
			}
		}
		
		//assign values
		parsedStuff[0] = (ipstuff[2] + ipstuff[1] + ipstuff[0]);

		//now deal with port byte #2	
		String[] portstuff = new String[3];
		// Keeps up to the first three characters of the last token that are digits. For example,
		// "1)." gives "1". Positions past the end of the token use a non-digit filler so they are
		// dropped too.
		for (int i = 0; i < 3; i++ )
		{
			//make sure we don't get index out of bounds assignment
			if ( (i+1) <= parsedStuff[5].length() )
			{
				 portstuff[i] = (parsedStuff[5].substring( i, i+1));
			}
			else
			{
				 portstuff[i] = "FOOBAR";
			}
			
			//drop the value if it not a digit character
			if ( !Character.isDigit(portstuff[i].charAt(0)) )
			{
				portstuff[i] = "";
			}
		}		
		
		parsedStuff[5] = (portstuff[0] + portstuff[1] + portstuff[2]);
		
   	    // The first four parsedStuff are the IP address, last two are port #
   		hostName = parsedStuff[0] + "." + parsedStuff[1] + "." + parsedStuff[2] + "." + parsedStuff[3];
   		int portNumber = -1;
   	      
        //format port number
		try 
		{
          // The port is the high byte times 256 plus the low byte.
          portNumber = (Integer.parseInt(parsedStuff[4]) << 8) + (Integer.parseInt(parsedStuff[5]));
        } 
        catch (NumberFormatException e) 
        {
           fFTPStatus = false;
           
           //set error message
    	   LastErrorMsg = MSG_DATACONNECT_ERROR + e.getMessage();
           
           //log
    	   if ( pMsgLogger != null )
    	  	         pMsgLogger.addLogLine("Exception in getDataSocket: "+LastErrorMsg);
        }
   	      
   	    //now try establish data socket connection
   	    if (( hostName != null ) && ( portNumber != -1 ))
   	    {
            try 
   	       	{
   	         //establish data connection
   	    	 dsSocket = new Socket( hostName, portNumber);
   	       }
   	       catch(Exception e) 
   	       {
   	      	 fFTPStatus = false;
   	      	 
   	      	 //set error message
    	  	 LastErrorMsg = MSG_DATACONNECT_ERROR + e.getMessage();
             
             //log
    	  	 if ( pMsgLogger != null )
    	  	         pMsgLogger.addLogLine("Exception in getDataSocket: "+LastErrorMsg);
   	   	   }
   		}	 
   	   
   		return dsSocket;
   }
   
   //generic networking routines
   /* Check if host is accessible by sending a ping packet.
      The code runs OS command line command and checks the 
      return from the system command
      returns true if host replies to ping packet, otherwise false
   */
   public static boolean doPing(String HostName)
   {
   	 boolean fStatus = false;
   	 
   	 try 
   	 {
      	// run OS ping command
   	    Process ping = Runtime.getRuntime().exec("ping -n 1 -w 2000 "+HostName);
   	    InputStream in = ping.getInputStream();
   	    
   	    // The output is read with available(), so the command must have finished writing first.
   	    // The 3 second wait covers the 2 second timeout.
   	    TDelay(3000);
   	    
   	 	// read the output into a byte array
      	byte[] readBackAry = new byte[in.available()];   //byte buffer
        in.read(readBackAry);
        ping.destroy();
       
   		//now the output is in readBackAry buffer,get it into a single string for processing
   		String respStr = new String(readBackAry);
   	
   		// The text before the first "%" ends with the packet-loss number. For example, "(100%
   		// loss)" leaves a token ending in "100", which means no reply.
   		StringTokenizer st = new StringTokenizer(respStr, "%");
        String lastToken = st.nextToken();
        
   		//locate the packet loss on first line
   		if ( !lastToken.trim().endsWith("100") )
   		{
   	   	   	fStatus = true;
   		}
   		else
   		{
   			fStatus = false;
   		}
   	 }
   	 catch (Exception e)
   	 {
   	 	// A failed command or output without a "%" counts as unreachable.
   	 	fStatus = false;
   	 }
      
     return fStatus;
   }
   
   /* close each stream or socket that is open, ignoring errors */
   private static void closeAll(Closeable... items)
   {
   	  for (Closeable item : items)
   	  	try
   	  	{
   	  		if ( item != null )
   	  		 item.close();
   	  	}
   	  	catch (Exception e) {}
   }
   
   /* delay thread execution by iDelay msec */
   public static void TDelay(int iDelay)
   {
   	  try {
      		Thread.sleep(iDelay);  //allow time for command to run
      	}
      	catch(InterruptedException Ex)
      	{
      		// Restores the interrupt flag so the caller can still see the interrupt.
      		Thread.currentThread().interrupt();
      	}
   }
}//end of class VDAFTPClient
