package org.zalvotix.admin.ovh

/**
 * Script that pins the page height to `window.innerHeight` when the page's own layout collapses
 * to zero height. It is idempotent via `window.__lpVh`: a second injection only re-runs the fix
 * and returns `'again'`. Applies only to trusted hosts.
 */
object OvhViewport {
    /**
     * A 100vh probe is checked once; after it or the root measures zero, the pin latches on for
     * later runs. The probe's own mutations are discarded so it cannot retrigger the observer,
     * which is debounced to 120 ms. Collapsed containers get innerHeight minus 60 as min-height,
     * e.g. 800 gives 740px, floored at 0.
     */
    val script = """
(function(){
  if(window.__lpVh){window.__lpVh();return 'again';}
  var els=[],bad=false,timer=null,obs=null;
  function measure(){
    var b=document.body,de=document.documentElement;if(!b||!de)return 1;
    var t=document.createElement('div');
    t.style.cssText='position:fixed;top:0;left:-9999px;width:1px;height:100vh;visibility:hidden;pointer-events:none';
    b.appendChild(t);var h=t.getBoundingClientRect().height;b.removeChild(t);
    if(obs)obs.takeRecords();return h;
  }
  function fix(){
    var h=window.innerHeight||0;if(h<=0)return;
    var b=document.body,de=document.documentElement;if(!b||!de)return;
    if(!bad){if(measure()>0&&de.clientHeight>0)return;bad=true;}
    de.style.height=h+'px';b.style.height=h+'px';
    var min=Math.max(h-60,0)+'px';
    ['.main','.main_left','.main_content'].forEach(function(s){
      var e=document.querySelector(s);
      if(e&&els.indexOf(e)<0&&e.getBoundingClientRect().height<=1)els.push(e);
    });
    var f=document.querySelector('form');
    for(var e=f&&f.parentElement;e&&e!==b&&e!==de;e=e.parentElement){
      if(els.indexOf(e)<0&&e.getBoundingClientRect().height<=1)els.push(e);
    }
    els.forEach(function(e){e.style.minHeight=min;});
  }
  window.__lpVh=fix;
  window.addEventListener('resize',fix);
  try{obs=new MutationObserver(function(){if(timer)return;timer=setTimeout(function(){timer=null;fix();},120);});obs.observe(document.documentElement,{childList:true,subtree:true});}catch(e){}
  fix();return 'ok';
})()
""".trim()

    /**
     * Uses the same host rule as the sign-in flow.
     */
    fun applies(url: String?): Boolean = OvhSignInFlow.trustedHost(url)
}
