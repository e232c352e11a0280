/*
 * Paints a swirling tunnel of light beams by running an AGSL runtime shader over the whole draw
 * area. The shader and the brush wrapping it are built once per instance and reused for every
 * frame. Each draw call first copies the area size, time, warp and the spec's colours, mode and
 * speed into the shader's uniforms, then fills a rectangle with the brush. The uniforms keep the
 * last values set until the next draw overwrites them. RuntimeShader needs API 33, so an instance
 * can only be created there.
 */
package org.zalvotix.admin.ui

import android.graphics.RuntimeShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * The portal drawn by an AGSL fragment shader (GPU), available on API 33+.
 */
internal class AgslPortal : PortalShader {
    /**
     * Pixels are flipped vertically, centred and divided by the shorter side, then by 1+12·warp,
     * so warp 1 shrinks coordinates 13-fold. The twist WIND/(1.2r+0.34) is strongest near the
     * centre. Each layer's noise period equals its angle units per turn (2, 4, 8), so beams join
     * without a seam where the angle wraps. uMode near 1 blends the accents by radius, above 3.5
     * by a rotating sine, and otherwise uses uAcc alone; warp from 0.74 to 1 fades toward near
     * white.
     */
    private val shader = RuntimeShader(
        """
        uniform float2 uRes;
        uniform float  uTime;
        uniform float  uWarp;
        uniform float3 uAcc;
        uniform float3 uAcc2;
        uniform float  uMode;
        uniform float  uSpeed;
        uniform float3 uBg0;
        uniform float3 uBg1;

        const float TAU=6.28318530718, DENS=2.0, STREAK=3.0, THIN=16.0, WIND=5.0;
        const float GLOW=0.55, DIM=0.65;
        const float2 RAD=float2(1.0,0.88);
        const float3 HI=float3(1.0,1.0,1.0);
        float hash(float2 p){p=fract(p*float2(123.34,456.21));p+=dot(p,p+45.32);return fract(p.x*p.y);}
        float gmod(float x,float y){return x-y*floor(x/y);}
        float pnoise(float2 p,float per){float2 i=floor(p),f=fract(p);float2 u=f*f*(3.0-2.0*f);
          float x0=gmod(i.x,per),x1=gmod(i.x+1.0,per);
          float a=hash(float2(x0,i.y)),b=hash(float2(x1,i.y)),c=hash(float2(x0,i.y+1.0)),d=hash(float2(x1,i.y+1.0));
          return mix(mix(a,b,u.x),mix(c,d,u.x),u.y);}
        float fb3(float2 p,float per){float v=0.0,amp=0.55;
          for(int i=0;i<3;i++){v+=amp*pnoise(p,per);p*=2.0;per*=2.0;amp*=0.5;} return v/0.9625;}
        float beam(float ang,float r,float per,float freq,float thin){
          float n=fb3(float2(ang,r*freq),per);float r1=1.0-abs(n*2.0-1.0);
          return pow(clamp(r1,0.0,1.0),thin);}
        half4 main(float2 fc){
          float2 p=(float2(fc.x,uRes.y-fc.y)-0.5*uRes)/min(uRes.x,uRes.y);
          p/=(1.0+uWarp*12.0);
          float2 e=p/RAD; float re=length(e); float a=atan(e.y,e.x);
          float aa=a+gmod(uTime*uSpeed*0.11+WIND/(re*1.20+0.34),TAU);
          float ang=(aa/TAU)*DENS; float r=log(re+0.12)-uTime*0.014*uSpeed;
          float b1=beam(ang,r,DENS,STREAK,THIN)*1.00;
          float b2=beam(ang*2.0+3.1,r*1.6-uTime*0.01,DENS*2.0,STREAK*0.72,THIN*1.35)*0.62;
          float b3=beam(ang*4.0+11.7,r*2.3+uTime*0.008,DENS*4.0,STREAK*0.5,THIN*1.8)*0.38;
          float light=b1+b2+b3; float inside=1.0-smoothstep(0.90,1.0,re);
          float radi=exp(-re*re*1.35); float3 bg=mix(uBg0,uBg1,radi);
          float3 base=bg*(0.80+0.65*radi);
          float e1=light*inside*GLOW*(0.50+0.55*radi)*DIM;
          float e2=pow(light,3.0)*inside*0.30*(0.25+0.60*radi)*DIM;
          float e3=exp(-(re/0.14)*(re/0.14))*0.45*DIM;
          float ri=(re-1.04)/0.30, e5=exp(-ri*ri)*light*0.5*DIM;
          float w=0.0;
          if(uMode>0.5&&uMode<1.5) w=smoothstep(0.08,0.95,re);
          else if(uMode>3.5) w=0.5+0.5*sin(aa*1.0+re*6.0-uTime*0.4);
          float3 A=mix(uAcc,uAcc2,clamp(w,0.0,1.0));
          float3 bcol=mix(A,HI,0.30);
          float3 col=base+bcol*e1+HI*e2+mix(uAcc,HI,0.80)*e3+A*e5;
          col+=uAcc*uWarp*0.5;
          col=mix(col,mix(HI,uAcc,0.10),smoothstep(0.74,1.0,uWarp));
          return half4(half3(col),1.0);
        }
        """.trimIndent()
    )
    /**
     * Wraps this same shader object, so uniform changes made in draw reach it without rebuilding
     * the brush.
     */
    private val brush = ShaderBrush(shader)

    override fun draw(scope: DrawScope, spec: PortalSpec, time: Float, warp: Float) {
        shader.setFloatUniform("uRes", scope.size.width, scope.size.height)
        shader.setFloatUniform("uTime", time)
        shader.setFloatUniform("uWarp", warp)
        shader.setFloatUniform("uAcc", spec.acc.red, spec.acc.green, spec.acc.blue)
        shader.setFloatUniform("uAcc2", spec.acc2.red, spec.acc2.green, spec.acc2.blue)
        shader.setFloatUniform("uMode", spec.mode)
        shader.setFloatUniform("uSpeed", spec.speed)
        shader.setFloatUniform("uBg0", spec.bg0.red, spec.bg0.green, spec.bg0.blue)
        shader.setFloatUniform("uBg1", spec.bg1.red, spec.bg1.green, spec.bg1.blue)
        // Covers the full scope size, matching the uRes set above, so the tunnel's centre sits in
        // the middle of the area.
        scope.drawRect(brush = brush)
    }
}
