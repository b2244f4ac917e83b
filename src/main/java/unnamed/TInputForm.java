/*
 * Shows one reusable input form for several dialogs, chosen by a small command code, and then acts
 * on the user's answer. showInputForm records the code in addCommand and builds whichever text
 * fields, read-only text and options that code needs. handleInputResult later reads those same
 * static fields, switches the screen back to the main displayable and runs the branch for the
 * stored code, usually by setting Displayable1.task and signalling its event queue. All state is
 * static, so only one form is open at a time, and handleInputResult depends on the fields set by
 * the last showInputForm. Command 2 chains into a command 3 form that asks for the save name.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import multime.FakeDisplay;
import multime.MultiME;

public class TInputForm 
{
	//=================================================
	public static TextField inputField;
	/**
	 * Created only for command 2, where it holds the page part that follows the '!' of a
	 * "url!page" value; handleInputResult reads it back in case 2.
	 */
	public static TextField suffixField;//can we join suffixField and inputField into single mutli-line text field?
	/**
	 * Exists only for command 3 and is null otherwise; index 0 is read as the compress flag and
	 * the optional index 1 as the search flag.
	 */
	public static ChoiceGroup optionGroup;
   
	/**
	 * Code given by the caller; it picks the fields that showInputForm builds and the switch
	 * branch in handleInputResult.
	 */
	public static byte addCommand;

	static
	{
		MultiME.classLoaded("TInputForm");
	}

	//=================================================
	//splits "url!page" into the two input fields
	public static void showSplitValue(String splitValue)
	{
		try
		{
			// A value without '!' or starting with it goes whole into inputField with page "0";
			// for example "site/a.htm!4" splits into "site/a.htm" and "4".
			int pos=splitValue.lastIndexOf('!');
			if(pos<1 || pos>(splitValue.length()-1))
			{
				inputField.setString(splitValue);
				suffixField.setString("0");
			}else
			{
				inputField.setString(splitValue.substring(0, pos));
				suffixField.setString(splitValue.substring(pos+1, splitValue.length()));			
			}
		}catch(Exception e)
		{
			// Also reached when splitValue is null, because lastIndexOf then throws.
			inputField.setString("[invalid URL]");
			suffixField.setString("0");					
		}
	}
	
	public static void showInputForm(String title, int type, String value, byte command)
	{
		addCommand=command;
		Displayable1.task=21;
		hxshared.collectGarbage();
		// The title's bytes are decoded through the text codec, so titles are stored in the
		// codec's byte form rather than as display text.
		Form f=new Form(MIDlet1.textCodec.decodeString
							(0, false, (byte)0, hxshared.toBytes(title), 0, title.length(), false));
		f.addCommand(new Command(Common.resourceStrings[65], Command.BACK, 2));
		f.addCommand(new Command(Common.resourceStrings[64], Command.OK, 1));
		// Commands 6 and 7 only show the value as read-only text and build no text field, so
		// handleInputResult finds inputField still null from its last run.
		if(addCommand!=6 && addCommand!=7)
		{
			// Holds at most 160 characters; the constraint type comes from the caller, such as
			// TextField.URL for the save name.
			inputField=new TextField("", "", 160, type); f.append(inputField);
			if(addCommand==2)
			{//offer found URLs as commands
				suffixField=new TextField
								(MIDlet1.textCodec.decodeString
									(0, false, (byte)0, hxshared.toBytes(Common.resourceStrings[101]), 0, Common.resourceStrings[101].length(), false),
									 "0" //page
									 ,100, TextField.NUMERIC
								);
				f.append(suffixField);
				// findUrls fills up to ten slots and returns the count; each URL becomes an item
				// command, and the first one is split into the fields as a default.
				String[] tmp=new String[10];
				int num=Common.findUrls(tmp);
				for(int i=0;i<num;++i)
				{
					try{f.addCommand(new Command(tmp[i], Command.ITEM, 3));}catch(Exception e)
									{f.addCommand(new Command("[invalid URL]", Command.ITEM, 3));}
				}
				if(num>0)showSplitValue(tmp[0]);
			}else//note: unknown input value may throw exceptions here. maybe fix needed
		 	{
				try
				{
					inputField.setString(value);
				}catch(Exception e)
				{
					inputField.setString("");
				}
			}
		}
		else					f.append(new StringItem("", 
							MIDlet1.textCodec.decodeString
								(0, false, (byte)0, hxshared.toBytes(value), 0, value.length(), false)
								));
		// Cleared here so that an earlier command 3 form can't leave options for handleInputResult
		// to read.
		optionGroup=null;
		if(addCommand==3)
		{//give some search options.
			optionGroup=new ChoiceGroup("", ChoiceGroup.MULTIPLE);
			optionGroup.append(MIDlet1.textCodec.decodeString
								(0, false, (byte)0, hxshared.toBytes(Common.resourceStrings[117]), 0, Common.resourceStrings[117].length(), false),
								 null
								);
			// Compression is preselected when the proposed name is not a text file.
			if(Common.isNotTextFile(value)) optionGroup.setSelectedIndex(0, true);
			if(TMyMMCFile.exists("search.txt"))
			{
				optionGroup.append
						(MIDlet1.textCodec.decodeString
							(0, false, (byte)0, hxshared.toBytes(Common.resourceStrings[106]), 0, Common.resourceStrings[106].length(), false),
							 null
							);
				//preselect when less than 50000 bytes are free on the card
				if(TMyMMCFile.getFreeSpace()<50000)optionGroup.setSelectedIndex(1, true);
			}
			f.append(optionGroup);
		}
		// The form's commands go to the main displayable as their listener.
		f.setCommandListener(MIDlet1.displayable);
		FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(f);
	}
	
	public static void handleInputResult(boolean option)
	{
		String result=null;
		// result stays null when no text field was built; case 0 then fails in parseInt and closes
		// the menu.
		if(inputField!=null)
		{
			result=inputField.getString();
			result.trim();
		}
		// Nulling inputField here is what keeps a later read-only form from reusing an old field's
		// text.
		FakeDisplay.getDisplay(MIDlet1.instance).setCurrent(MIDlet1.displayable);
		inputField=null;
		boolean compress=false, searchDocument=false;
		// The options count only when the user confirmed; a cancel leaves both flags false.
		if(option && optionGroup!=null)
		{
			compress=optionGroup.isSelected(0);
			if(optionGroup.size()>1) searchDocument=optionGroup.isSelected(1);
		}
		optionGroup=null;
		Displayable1.lastActivityTime=System.currentTimeMillis();
		switch(addCommand)
		{
		default: break;	
		case 7:
				if(option)
				{
					Displayable1.task=15;
					Displayable1.eventQueue.signal();
					Common.repaintScreen();
				}else	
				{
					Displayable1.task=3;
					((Canvas)MIDlet1.displayable).repaint();
				}
				break;
		case 2:
				if(option && !result.equals(""))
				{
					Displayable1.saveData();
					
					// Stored as "url!page", the same form that showSplitValue splits. The proposed
					// name is the part after the last '/': for "h/doc/page.html", a name judged to
					// be text becomes "page.txt", cut at its first dot.
					Displayable1.savePath=result+"!"+suffixField.getString();
					int last=result.lastIndexOf('/');
					if(last<0) last=-1;
					String name=result.substring(last+1, result.length());
					if(!Common.isNotTextFile(name))
					{
						last=name.indexOf('.');
						if(last>0) name=name.substring(0, last)+".txt";
					}
					showInputForm(Common.resourceStrings[61], TextField.URL, name, (byte)3);				
				}else	
				{
					Displayable1.task=3;
					((Canvas)MIDlet1.displayable).repaint();
				}
				break;
		case 6:
				if(option)
				{
					Displayable1.pageLoader.cancelAndWait();
					if(Displayable1.currentFile!=null)
					{
						Displayable1.currentFile.close();
						Displayable1.saveFile.close();
					}
					Displayable1.currentFile=Displayable1.saveFile=null;
					TMyMMCFile.clearCache();
					//------------------------
				    Common.saveOptions(false);
					Common.reloadItems();

					TMenu.showFileBrowser();
				}else	
				{
					Displayable1.task=3;
					((Canvas)MIDlet1.displayable).repaint();
				}
				break;
		case 0:
				if(option)
				{
					try
					{
						// Page numbers map to positions in steps of 128: "3" gives 256, and "0"
						// gives -128, which is clamped to 0.
						Displayable1.position=(Integer.parseInt(result)-1)*128;
						if(Displayable1.position<0) Displayable1.position=0;
						Displayable1.task=16;
						Displayable1.eventQueue.signal();
					}catch(Exception e)
					{
						TMenu.closeMenu();
					}
				}else 
				{
					TMenu.closeMenu();
				}
				break;
		case 1:
				if(option && !result.equals(""))
				{
					Displayable1.saveData();
					// A name with no dot that doesn't exist is tried with each entry of
					// Common.extensions in order, and the first existing file wins.
					if(result.indexOf('.')<0 && !TMyMMCFile.exists(result)) 
					{//try the known extensions for a name without one
						for(int i=0;i<Common.extensions.length;++i)
						{
							String tmp=result+Common.extensions[i];
							if(TMyMMCFile.exists(tmp)) 
							{
								result=tmp;
								break;
							}
						}
					}
					// A zip archive is listed in the file browser, with its path held in
					// Common.pathSeparator and an empty parentPath, instead of being opened as
					// text.
					if(TMyZipFile.isZipArchive(result))
					{
						TMenu.parentPath="";
						Common.pathSeparator=result;
						TMenu.showFileBrowser();//list zip
					}else
					{
						Common.busy=true;
						TMenu.ensureFontLoaded();
						Displayable1.openPath(result);
					}
				}else	
				{
					Displayable1.task=3;
					((Canvas)MIDlet1.displayable).repaint();
				}
				break;
		case 3:
				if(option && !result.equals(""))
				{
					Displayable1.compressSave=compress;
					Displayable1.searchEnabled=searchDocument;
					// A new name without a dot gets ".txt"; an existing file keeps its name
					// unchanged.
					if(!TMyMMCFile.exists(result) && result.indexOf('.')<0) result+=".txt";
					Displayable1.targetPath=result;
					Common.busy=true;
					// task and subTask are set together under drawLock, so code holding that lock
					// never sees one without the other.
					synchronized(Common.drawLock)
					{
						Displayable1.task=7;
						Displayable1.subTask=0;
						Displayable1.eventQueue.signal();
					}
				}else	
				{
					Displayable1.task=3;
					((Canvas)MIDlet1.displayable).repaint();
				}
				break;
		case 5:
				if(option && !result.equals(""))
				{
					Displayable1.saveData();
					// The query is URL-encoded and given page suffix "!0"; the result is saved
					// uncompressed to search.txt, which is the file that makes showInputForm offer
					// the search option.
					Displayable1.savePath="http://www.search.example/cgi-bin/hax/search.cgi/rawsearch?charset="+
								Common.resourceStrings[107]+
								"&string="+TCPMan.urlEncode(result)+"!0";
					Displayable1.targetPath="search.txt";
					Displayable1.compressSave=false;
					Common.busy=true;
					synchronized(Common.drawLock)
					{
						Displayable1.task=7;
						Displayable1.subTask=0;
						Displayable1.eventQueue.signal();
					}
					Common.repaintScreen();
				}else	
				{
					Displayable1.task=3;
					Displayable1.eventQueue.signal();
				}
				break;
		case 8:
				if(option)
				{
					// The slot index is the selected row plus the scroll offset, minus three; the
					// bookmark stores the current reading position.
					Displayable1.storeBookmark(TMenu.selectedRow+TMenu.scrollOffset-3, result, Displayable1.position);
					TMenu.showBookmarks(TMenu.selectedRow+TMenu.scrollOffset);
				}
				Displayable1.task=3;
				((Canvas)MIDlet1.displayable).repaint();
				break;
		case 4: 
				result=result.trim();
				if(option	&& !result.equals("") )
				{
					// New text restarts at page 0; the same text again moves on a page only when
					// searchPage is already above 0.
					if(!Displayable1.searchText.equals(result)) Displayable1.searchPage=0;
					else
					if(Displayable1.searchPage>0) ++Displayable1.searchPage;
					Displayable1.searchText=result;
					// Task 17 applies the settings itself; reading again first (task 11) would
					// race with it on the worker, which could end that page on task 0.
					if(Displayable1.pausedFlag) TMenu.openMainMenu();
					Displayable1.task=17;
					Displayable1.eventQueue.signal();
				}else TMenu.closeMenu();
				break;
		}
	}

	/**
	 * Registers the class with MultiME again, as the static initializer does.
	 */
	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("TInputForm");
	}

	/**
	 * Drops the form's items and the command code so that no state outlives a restart.
	 */
	public static void staticSuperCleaningRoutine()
	{
		inputField=null;
		suffixField=null;
		optionGroup=null;
		addCommand=0;
	}
}
