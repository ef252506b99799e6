package ua.meltevel.tv;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ua.meltevel.tv.json.CategoriesList;
import ua.meltevel.tv.utils.Utils;

//Класс интерфейс JavaScript
class MyJavaInterface {
    // One background thread runs the playback calls in the order the page made them.
    static final ExecutorService bridgeCalls = Executors.newSingleThreadExecutor();

    // Установить признак открытого окна
    @JavascriptInterface
    public void setShowWindow(int showWindow)
    {
        // Static field shared by every FragmentView. MainActivity's Back key closes the inner
        // window when this is 1.
        FragmentView.showWindow = showWindow;
    }

    // Получить mac-адрес
    @JavascriptInterface
    public String getWifiMac()
    {
        return Utils.getWifiMacAddress();
    }

    // Получить mac-адрес
	@JavascriptInterface
	public String getEth1Mac()
	{
		return Utils.getEth1MacAddress();
	}

	// Получить показать версию приложения
	@JavascriptInterface
	public String getVersion() throws PackageManager.NameNotFoundException
	{
		String ver="";
		PackageManager pm =  FragmentView.activity.getApplication().getPackageManager();
		PackageInfo pi = pm.getPackageInfo( FragmentView.activity.getApplication().getPackageName(),0);
		// Returns an empty string when no package info comes back. NameNotFoundException
		// propagates to the page call.
		if (pi != null) 
			ver = pi.versionName; 
		return ver;
	}



	// установить режим соединения
	@JavascriptInterface
	public void setConnectConst(int connectconst)
	{
		FragmentView.connectconst = connectconst;
	}

	// задать размер портала
	@JavascriptInterface
	public void setSizePortal(int sizeW,int sizeH)
	{
		FragmentView.webWidth = sizeW;
		FragmentView.webHeight = sizeH;
		// Both sizes are stored before refreshMulti runs, so it sees a consistent pair.
		FragmentView.refreshMulti();

	}
	// определить ресурс клика на рекламу
	@JavascriptInterface
	public void adsgoto()
	{
		FragmentView.adsgoto = true;
	}

	@JavascriptInterface
	public void setCategory(String listStr)
	{
		Gson gson = new Gson();
		// A null argument throws here. Malformed JSON makes Gson throw, and the previous list is
		// left unchanged.
		listStr=listStr.trim();
		FragmentView.listCategories = gson.fromJson( listStr  ,CategoriesList.class);
	}
    // открыть видео на полный ЭКРАН
    @JavascriptInterface
    public void videofull() {
        // Bridge calls arrive on the WebView's background thread. Each playback call is queued on
        // bridgeCalls so the page call returns at once and calls reach the player in order.
        bridgeCalls.execute(new Runnable() {
            @Override
            public void run() {
                FragmentView.videofull();
            }
        });
    }

	   // увеличить/уменьшить видео
	   @JavascriptInterface
	   public void clickVideo() {
	       bridgeCalls.execute(new Runnable() {
	       public void run() {
	    	   FragmentView.clickVideo();
	       }
	       });
	    }

	   // увеличить/уменьшить видео
	   @JavascriptInterface
	   public void dblclickVideo() {
	       bridgeCalls.execute(new Runnable() {
	           public void run() {
	        	   FragmentView.dblclickVideo();
	       }
	       });
	    }


	   // Увеличить видео в тэге
	   @JavascriptInterface
	   public void videobox(final int posx,final int posy,final int width,final int height,final int webwidth,final int webheight) {
	       bridgeCalls.execute(new Runnable() {
	           public void run() {
	               FragmentView.videobox(posx, posy, width, height, webwidth, webheight);
	           }
	       });
	    }

		// запустить видео по переданной ссылке
	   @JavascriptInterface
	   public void play(final String url) {
	       bridgeCalls.execute(new Runnable() {
	           public void run() {
	        	   FragmentView.play(url);
	           }
	       });
	  }
	
	   // Громкость
	   @JavascriptInterface
	   public void setVolume(final int vol) {
	        bridgeCalls.execute(new Runnable() {
	            public void run() {
	         	   FragmentView.setVolume(vol);
	            }
	        });
	   }

	   // Пауза
	   @JavascriptInterface
	   public void pause() {
	        bridgeCalls.execute(new Runnable() {
	            public void run() {
	         	   FragmentView.pause();
	            }
	        });
	   }

	   // Стоп
	   @JavascriptInterface
	   public void stop() {
	        bridgeCalls.execute(new Runnable() {
	            public void run() {
	        	   FragmentView.stop();
	            }
	        });
	   }

	   // Видео поверх портала
	   @JavascriptInterface
	   public void videoToFront() {
	       bridgeCalls.execute(new Runnable() {
	           public void run() {
	        	   FragmentView.videoToFront();
	           }
	       });
	  }

	  // Видео под уровнем портала
	   @JavascriptInterface
	   public void videoToBack() {
	       bridgeCalls.execute(new Runnable() {
	            public void run() {
	         	   FragmentView.videoToBack();
	            }
	        });
	    }

	   // принудительно вызвать программный плеер
	   @JavascriptInterface
	   public void setUseApplication() {
		  // Runs directly on the bridge thread.
		  FragmentView.setUseApplication();
	  }

	   // играет ли видео
	   @JavascriptInterface
	   public boolean isPlaying() {
		   // Synchronous, so the page receives the result directly.
		   return FragmentView.isPlaying();
	  }
}
