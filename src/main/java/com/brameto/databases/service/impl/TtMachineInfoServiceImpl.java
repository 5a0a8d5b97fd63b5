package com.brameto.databases.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.brameto.databases.entity.TtMachineInfo;
import com.brameto.databases.mapper.TtMachineInfoMapper;
import com.brameto.databases.service.ITtMachineInfoService;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 *
 */
@Service
public class TtMachineInfoServiceImpl extends ServiceImpl<TtMachineInfoMapper, TtMachineInfo> implements ITtMachineInfoService {

}
